/*
 * Sends order-status pushes to each app's configured URL as signed JSON POSTs, and keeps a stored
 * message row whose fate depends on the outcome. The string entry point parses the message, looks
 * up the app, inserts an HttpMessageDO with attempt count 0, then hands off to the three-argument
 * asyncSubmit, which builds and signs the request. submitReq sends it through the notify client
 * pool, and every callback branch funnels into httpRequestComleted. That method, on the thread
 * pool, either deletes the row or reschedules it according to HttpRetryRulesService.
 */
package cn.com.talrevex.orderstatus;

import cn.com.talrevex.config.OrderStatusPushConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.service.ThreadPoolService;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpResponseMessageDto;
import cn.com.talrevex.tool.HttpRequestLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderStatusPushHttp {
    private static Logger logger = LoggerFactory.getLogger(OrderStatusPushHttp.class);
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
    @Autowired
    private AppDAO appDAO;
    @Autowired
    private HttpMessageDAO httpMessageDAO;
    @Autowired
    private ThreadPoolService threadPoolService;
    @Autowired
    private NotifyHttpClientPool notifyHttpClientPool;
    @Autowired
    private OrderStatusPushConfig orderStatusPushConfig;


    public void asyncSubmit(String message) {
        // The whole message is JSON; appId, bizType and httpParams drive everything below.
        HttpRequestMessageDto dto = JSONObject.parseObject(message,HttpRequestMessageDto.class);
        logger.info("订单推送数据:{}",JSON.toJSONString(dto));

        // An unknown app stops here with only a warning, so no row is stored and nothing is sent.
        AppDO app = appDAO.findAppSimple(dto.getAppId());
        if (app == null) {
            logger.warn("appId:{} is empty", dto.getAppId());
            return;
        }

        //持久化
        HttpMessageDO hmd = new HttpMessageDO();
        hmd.setAppId(dto.getAppId());
        hmd.setBizType(dto.getBizType());
        hmd.setBizParams(JSONObject.toJSONString(dto.getHttpParams()));
        hmd.setNumber(0);
        // The first offset comes from the same retry rules used later, computed while the attempt
        // count is 0.
        hmd.setOffset(httpRetryRulesService.getNextSecond(hmd));
        // The row is inserted before sending, so the callback always has a stored record to delete
        // or reschedule.
        httpMessageDAO.insert(hmd);

        asyncSubmit(hmd, dto, app);
    }

    /**
     * 异步提交
     * @param db
     * @param msg
     * @param app
     */
    public void asyncSubmit(HttpMessageDO db, HttpRequestMessageDto msg, AppDO app) {
        // This returns silently, unlike the warning in the string overload.
        if (app == null) {
            return;
        }
        // Push settings are keyed by app id, so an app without an entry gets no push.
        OrderStatusPushConfig.OrderStatusPushBean orderStatusPushBean = orderStatusPushConfig.getConfigMap().get(app.getId());
        if(orderStatusPushBean == null){
            logger.info("appId:{} orderStatusPushBean is empty",app.getId());
            return;
        }
        String url = orderStatusPushBean.getPushUrl();
        Map<String,String> map = msg.getHttpParams();
        // With no params nothing is sent and the row from the string entry point stays as
        // inserted.
        if(MapUtils.isEmpty(map)){
            return;
        }
        //构造签名
        map.put("appKey", app.getAppKey());
        // The secret goes into the map only so that SignTool covers it.
        map.put("appSecret", appDAO.getAppSecret(app));
        String sign = SignTool.sign(map);
        map.put("sign", sign);
        // Removing the secret after signing keeps it out of the JSON body and the logs below,
        // while the sign value still depends on it.
        map.remove("appSecret");

        // Only surrounding whitespace is trimmed from the configured URL.
        HttpPost httpPost = new HttpPost(url.trim());
        String paramsJsonStr = JSONObject.toJSONString(map);
        logger.info("订单推送 请求url :{} 请求入参:{}",url,paramsJsonStr);
        StringEntity body = new StringEntity(paramsJsonStr, "UTF-8");
        httpPost.setEntity(body);
        httpPost.setHeader("Content-Type","application/json; charset=UTF-8");

        HttpRequestLog.logUrl("[action orderStatusPush] [tag get request] [url " + url + "] [bizId " + map.get("orderNum")
                + "][body "+paramsJsonStr+"]");
        submitReq(msg, httpPost, db, url);
    }


    private void submitReq(final HttpRequestMessageDto msg, HttpRequestBase http,
                           final HttpMessageDO db, final String url) {
        // Each of the three callbacks builds a response DTO and passes it to httpRequestComleted
        // once, so the stored row is always resolved.
        notifyHttpClientPool.submit(msg.getAppId(), http, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(org.apache.http.HttpResponse response) {
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                try {
                    resp.setCallbackType("completed");
                    resp.setHttpUrl(url);

                    // Reading the entity can throw; the catch records the failure and the finally
                    // still resolves the row.
                    String body = EntityUtils.toString(response.getEntity());
                    if (StringUtils.isNotEmpty(body)) {
                        String cont = body.toLowerCase();
                        // The success flag is set when the body is "ok" in any letter case.
                        if ("ok".equals(cont)) {
                            resp.setSuccess(true);
                        }
                    }
                    // The stored body is what HttpRequestLog.subBody returns, and the retry
                    // decision later reads this value rather than the success flag.
                    resp.setBody(HttpRequestLog.subBody(body));
                    resp.setBizId(msg.getBizId());
                    resp.setBizType(msg.getBizType());
                } catch (Exception e) {
                    resp.setSuccess(false);
                    resp.setErrorMessage("请求失败:completed:" + e.getMessage());

                    logger.error("completed param: {}", getCrecordParam(msg), e);
                } finally {
                    // The finally runs on both the success path and the exception path.
                    httpRequestComleted(db, msg, resp);
                }

            }
            // Prefers the cause's message, so a wrapper exception reports the underlying error.
            private String getErrorMsg(Exception ex) {
                String errMsg = ex.getMessage();
                if (ex.getCause() != null) {
                    errMsg = ex.getCause().getMessage();
                }
                return errMsg;
            }
            @Override
            public void failed(Exception ex) {
                logger.warn("orderStatusPush failed param: {}, errMsg: {}", getCrecordParam(msg), getErrorMsg(ex), ex);
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("failed");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:failed:" + ex.getMessage());
                httpRequestComleted(db, msg, resp);
            }

            @Override
            public void cancelled() {
                // Cancellation logs only the params, with no exception to attach.
                logger.warn("orderStatusPush failed param:" + getCrecordParam(msg));
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("cancelled");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:cancelled");
                httpRequestComleted(db, msg, resp);
            }
        });
    }

    /**
     * Returns the text "null" when params are absent, so the log lines never fail on a null map.
     */
    private String getCrecordParam(final HttpRequestMessageDto msg) {
        return msg.getHttpParams() !=null?JSONObject.toJSONString(msg.getHttpParams()):"null";
    }

    // 回调
    private void httpRequestComleted(final HttpMessageDO db, final HttpRequestMessageDto requestMessageDto,
                                     final HttpResponseMessageDto resp) {
        // The params map here already contains the appKey and sign added before sending.
        HttpRequestLog.logUrl("[action orderStatusPush Response][callback " + resp.getCallbackType() + "] [bizId "
                + requestMessageDto.getHttpParams().get("orderNum") + "] [body " + resp.getBody() + "]");
        logger.info("订单推送响应:{}",resp.getBody());
        //提交到线程池做处理
        threadPoolService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a completed callback whose body equals "ok" in any case counts as
                    // delivered; failed and cancelled always take the retry branch.
                    if (!"completed".equals(resp.getCallbackType()) || !"ok".equalsIgnoreCase(resp.getBody())) {
                        // For example, with number 0 and a retry limit of 3, 0 < 3 reschedules;
                        // with number 3 and limit 3 the row is dropped.
                        if (db.getNumber() >= httpRetryRulesService.getRetryNumber(db)) {
                            httpMessageDAO.delete(db.getId());
                        } else {
                            httpMessageDAO.updateNextTime(db.getId(), httpRetryRulesService.getNextSecond(db));
                        }
                    } else {
                        httpMessageDAO.delete(db.getId());
                    }
                } catch (Exception e) {
                    logger.error("httpRequestComleted", e);
                }
            }
        });
    }
}
