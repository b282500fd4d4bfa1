/*
 * Sends record notifications to each application's notify URL as signed GET requests, and keeps a
 * database row for each one until it is settled. The string entry point parses the queued JSON,
 * looks up the app, stores a row with a count of zero and a first next time, and then hands off to
 * the send method. The send signs the parameters and submits the request to the shared async HTTP
 * pool, keyed by app id. Each callback outcome, whether completed, failed or cancelled, is folded
 * into a response object and passed to httpRequestComleted, which deletes, reschedules or drops
 * the row on a worker thread.
 */
package cn.com.talrevex.crecord.message;

import cn.com.talrevex.crecord.service.HttpRetryRulesService;
import cn.com.talrevex.credits.sdk.AssembleTool;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.http.HttpClientService;
import cn.com.talrevex.message.QueueConfig;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpResponseMessageDto;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.ThreadPoolService;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrecordAsyncHttp {

    private static Logger log = LoggerFactory.getLogger(CrecordAsyncHttp.class);

    @Autowired
    private QueueConfig queueConfig;
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
    @Autowired
    private AppDAO appDAO;
    @Autowired
    private HttpMessageDAO httpMessageDAO;

    /**
     * An app that is not found, or that has an empty notify URL, ends the call after a log line,
     * with no row stored and no request sent.
     */
    public void asyncSubmit(String message) {
        log.info(message);
        HttpRequestMessageDto dto = JSONObject.parseObject(message, HttpRequestMessageDto.class);
        AppDO app = appDAO.findAppSimple(dto.getAppId());
        if (app == null || StringUtils.isEmpty(app.getRecordNotifyUrl())) {
            log.info("appId:" + dto.getAppId() + " recordNotifyUrl: is empty");
            return;
        }
        HttpMessageDO hmd = new HttpMessageDO();
        hmd.setAppId(dto.getAppId());
        hmd.setBizType(dto.getBizType());
        hmd.setBizParams(JSONObject.toJSONString(dto.getHttpParams()));
        hmd.setNumber(0);
        hmd.setGmtCreate(new Date());
        hmd.setGmtModified(new Date());
        // The row is inserted with its first next time before the request goes out, so a send
        // whose callback never settles the row still leaves a stored record.
        hmd.setNextTime(httpRetryRulesService.getNextTime(hmd));
        httpMessageDAO.insert(hmd);
        asyncSubmit(hmd, dto, app);
    }


    /**
     * Works on the params map taken from msg, so the appKey and sign entries it adds are left in
     * that map.
     */
    public void asyncSubmit(final HttpMessageDO db, final HttpRequestMessageDto msg, AppDO app) {
        Map<String, String> map = msg.getHttpParams();
        map.put("appKey", app.getAppKey());
        // The secret is in the map only while the sign is computed, so the sign covers it, and it
        // is removed before the URL is built so it never appears in the query string.
        map.put("appSecret", appDAO.getAppSecret(app));
        String sign = SignTool.sign(map);
        map.put("sign", sign);
        map.remove("appSecret");
        final String url = AssembleTool.assembleUrl(app.getRecordNotifyUrl(), map);
        HttpGet get = new HttpGet(url);
        HttpRequestLog.logUrl("[action crecord] [tag request] [url " + url + "]");
        // The queue key is the app id as text, so the pool counts running requests per app.
        HttpClientService.get().submit(msg.getAppId().toString(), get, new FutureCallback<HttpResponse>() {

            @Override
            public void completed(HttpResponse response) {
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                try {
                    // The callback type is set first. If reading the body throws, success stays
                    // false and the record is rescheduled like a failed call.
                    resp.setCallbackType("completed");
                    resp.setHttpUrl(url);
                    String body = EntityUtils.toString(response.getEntity());
                    if (StringUtils.isNotEmpty(body)) {
                        // Only a body of "ok", in any case, counts as success.
                        if ("ok".equalsIgnoreCase(body)) {
                            resp.setSuccess(true);
                        }
                        // Caps the stored body at 2000 characters; for example, a 2500-character
                        // reply keeps only its first 2000.
                        if (body.length() > 2000) {
                            body = body.substring(0, 2000);
                        }
                    }
                    resp.setBody(body);
                    resp.setBizId(msg.getBizId());
                    resp.setBizType(msg.getBizType());
                } catch (Exception e) {
                    resp.setSuccess(false);
                    resp.setErrorMessage("请求失败:completed:" + e.getMessage());
                    log.error("completed", e);
                } finally {
                    // Runs in finally so that exactly one settle call happens for each completed
                    // callback, whether or not reading the body threw.
                    httpRequestComleted(db, resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("failed");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:failed:" + ex.getMessage());
                httpRequestComleted(db, resp);
            }

            @Override
            public void cancelled() {
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("cancelled");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:cancelled");
                httpRequestComleted(db, resp);
            }
        });
    }


    /**
     * A completed callback that the endpoint acknowledged deletes the row. Any other callback
     * reschedules the row until number reaches the retry number, then deletes it.
     */
    private void httpRequestComleted(final HttpMessageDO db, final HttpResponseMessageDto resp) {
        // 1.记录日志
        HttpRequestLog.logUrl("[action crecord] [tag Response] [url " + resp.getHttpUrl() + "] [body " + resp.getBody() + "] [callback " + resp.getCallbackType() + "]");
        ThreadPoolService.get().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A row counts as delivered only when the callback was completed and success
                    // was set; failed and cancelled callbacks always take the retry branch.
                    if (!"completed".equals(resp.getCallbackType()) || !resp.getSuccess()) {
                        // With a retry number of 3, for example, a failure on a row whose number
                        // is already 3 or more deletes it instead of rescheduling.
                        if (db.getNumber() >= httpRetryRulesService.getRetryNumber(db)) {
                            httpMessageDAO.delete(db.getId());
                        } else {
                            Date nextTime = httpRetryRulesService.getNextTime(db);
                            httpMessageDAO.updateNextTime(db.getId(),nextTime);
                        }
                    } else {
                        httpMessageDAO.delete(db.getId());
                    }
                } catch (Exception e) {
                    // Exceptions are only logged, so a failed delete or update leaves the row as
                    // it was.
                    log.error("httpRequestComleted", e);
                }
            }
        });
    }

}
