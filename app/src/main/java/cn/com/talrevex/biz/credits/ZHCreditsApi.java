/*
 * Builds signed JSON requests to a partner's credit service and records each add, subtract and
 * rollback as a row in a credits log table. getAddCreditsMessage and the two getSubCreditsMessage
 * overloads first insert or reuse a log row through createAndGetRequestSn. They then rewrite the
 * caller's message so that whatever sends it posts a JSON body whose requestId is that row's
 * request serial. When the reply comes back, parseCreditsRsp reads the requestId out of that same
 * "body" entry, stores the raw reply on the row and adds a fresh balance from
 * queryConsumerCredits. rollbackCredits finds the earlier subtract row by order number, writes a
 * rollback row and posts to the partner itself.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.tools.abc.SHAEncrypt4ABCUtils;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.ZHCreditsConfig;
import cn.com.talrevex.dao.custom.ZHCreditsLogDAO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.ZHCreditsLogDO;
import cn.com.talrevex.enums.zhcreditslog.LogStatusEnum;
import cn.com.talrevex.enums.zhcreditslog.LogTypeEnum;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 对接合作方的定制积分方案
 */
@Service
public class ZHCreditsApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZHCreditsApi.class);

    /**
     * Default description for rollback remarks, used when the previous remarks are blank, cannot
     * be parsed or have a blank description.
     */
    private static final String DEF_TEXT = "积分返还";

    /**
     * Remarks key for the user name, taken from the incoming "transfer" auth param and copied
     * forward into rollback remarks.
     */
    private static final String USER_NM_KEY = "userNm";

    /**
     * Remarks key for the description, taken from the incoming "description" auth param and
     * defaulted to DEF_TEXT for rollbacks.
     */
    private static final String DESCRIPTION_KEY = "description";

    /**
     * Supplies the endpoint, partner code, salt, domain code and both transaction codes used in
     * every request body and signature.
     */
    @Autowired
    private ZHCreditsConfig config;
    /**
     * Holds one row per partner request; the row's request serial doubles as the requestId sent to
     * the partner, and parseCreditsRsp uses it to find the row again.
     */
    @Autowired
    private ZHCreditsLogDAO zhCreditsLogDAO;

    /**
     * Used only for the two calls this class posts itself, the rollback and the balance query; add
     * and subtract requests are prepared here but not posted here.
     */
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * 是否是定制开发的App
     */
    public boolean isZHApp(Long appId) {
        return config.isZHApp(appId);
    }

    /**
     * 回滚扣积分订单
     *
     * @param orderNum 扣积分生成的订单号
     */
    public void rollbackCredits(String orderNum) {

        // Only a SUB_CREDITS row for the order can be rolled back; with none, the method logs and
        // returns without writing a rollback row or calling the partner.
        ZHCreditsLogDO lastLog = zhCreditsLogDAO.findByOrderNumAndLogType(orderNum, LogTypeEnum.SUB_CREDITS);
        if (lastLog == null) {
            LOGGER.info("合作方积分回滚失败--msg=未找到扣积分记录, orderNum={}", orderNum);
            return;
        }

        // Failures inside this block are logged and swallowed, so the caller gets no exception and
        // a failed rollback is visible only in the logs and the log table.
        try {

            //新版积分接口url
            HttpPost post = new HttpPost(config.getNewQueryCreditsHost());

            // The remarks hold the subtract row's serial as lastRequestSn, plus a user name and
            // description carried over by generateRollBackRemarks.
            JSONObject remarks = generateRollBackRemarks(lastLog);

            // Always inserts a new ROLL_BACK_CREDITS row that copies the subtract row's credits,
            // order, app, consumer and uid and links back to its serial; the new row's own serial
            // becomes the requestId, so each rollback attempt has a fresh id.
            ZHCreditsLogDO newLog = createAndGetRequestSn(lastLog.getCredits() + "", lastLog.getOrderNum(),
                    lastLog.getAppId(), LogTypeEnum.ROLL_BACK_CREDITS, lastLog.getCid(), lastLog.getUid(),
                    lastLog.getRequestSn(), remarks.toJSONString());

            JSONObject params = new JSONObject();
            //获取authParams
            params.put("partnerCode", config.getPartnerCode());
            params.put("requestId", newLog.getRequestSn());
            String timestamp = System.currentTimeMillis() + "";
            params.put("timestamp", timestamp);
            // Rollbacks use the same update transaction code as adds and subtracts; only pointType
            // ROLLBACK tells the partner it is a reversal.
            params.put("transCode", config.getUpdateCreditsTransCode());
            // The signature hashes salt, partnerCode, requestId and timestamp joined in that
            // order, so the timestamp string put in the body must be the one hashed. For example,
            // salt "s", code "P", id "R1" and timestamp "1700" hash the string "sPR11700".
            params.put("sign", SHAEncrypt4ABCUtils.encrypt(
                    config.getSalt() + config.getPartnerCode() + newLog.getRequestSn() + timestamp));
            JSONObject reqData = new JSONObject();
            reqData.put("domainCode", config.getWpaId());
            reqData.put("extId", lastLog.getUid());
            reqData.put("pointSource", "MCD-DB");
            reqData.put("pointType", "ROLLBACK");
            // The deducted amount is sent back as a string; for example, a subtract row holding 50
            // credits sends originValue "50".
            reqData.put("originValue", lastLog.getCredits() + "");
            //使用统一的bizId进行回滚
            reqData.put("bizId", "RollBack" + orderNum);

            // bizInfo ties the rollback to the original subtract, whose bizId was the bare order
            // number set in getSubCreditsMessage.
            JSONObject bizInfo = new JSONObject();
            bizInfo.put("consumedBizId", orderNum);
            reqData.put("bizInfo", bizInfo);
            params.put("reqData", reqData);

            StringEntity entity = new StringEntity(params.toJSONString());
            entity.setContentEncoding("utf-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            // The request is logged with the new row's id before sending, so a call that then
            // fails can still be matched to its row.
            HttpRequestLog.logUrl("[action subCredits-rollback]] [logId = " + newLog.getId() +
                    "][request bizId " + orderNum + "]  [params " + params.toJSONString() + "]");

            // try-with-resources closes the response after the body has been read.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                String result = EntityUtils.toString(response.getEntity());

                HttpRequestLog.logUrl("[action subCredits-rollback]] [logId = " + newLog.getId() +
                        "][response bizId " + orderNum + "] [result " + result + "]");

                // The raw reply is stored on the rollback row without being parsed; whether the
                // partner accepted the rollback is not checked here.
                zhCreditsLogDAO.updateResponseInfo(newLog.getId(), result);

            } catch (Exception e) {
                // If the call fails here, the rollback row is already inserted but never gets
                // response info.
                LOGGER.info("合作方定制积分回滚接口调用异常 orderNum={}, cid={}", orderNum, lastLog.getCid(), e);
            }
        } catch (Exception ex) {
            LOGGER.info("合作方定制积分回滚接口系统异常 orderNum={}, cid={}", orderNum, lastLog.getCid(), ex);
        }
    }

    /**
     * 生成回滚记录的remarks
     * remarks字段的生成规则：
     * 如果原remarks为空，此处的userNm为空，描述为："积分返还"
     * 如果原remarks不为空，此处的userNm与原remarks保持一致，
     * 如果获取不到原remarks中的描述，则按照为空处理，描述为："积分返还"
     */
    private JSONObject generateRollBackRemarks(ZHCreditsLogDO lastLog) {
        JSONObject remarks = new JSONObject();
        // lastRequestSn is set first so that it is present on every return path, including the
        // blank and unparsable ones.
        remarks.put("lastRequestSn", lastLog.getRequestSn());
        String oldRemarks = lastLog.getRemarks();
        if (StringUtils.isBlank(oldRemarks)) {
            remarks.put(USER_NM_KEY, "");
            remarks.put(DESCRIPTION_KEY, DEF_TEXT);
            return remarks;
        }
        try {
            // Non-blank remarks that are not a JSON object make this throw, and the catch gives
            // the same result as blank remarks. Valid JSON without userNm stores null rather than
            // "".
            JSONObject json = JSONObject.parseObject(oldRemarks);
            String desc = json.getString(DESCRIPTION_KEY);
            if (StringUtils.isBlank(desc)) {
                desc = DEF_TEXT;
            }
            remarks.put(USER_NM_KEY, json.getString(USER_NM_KEY));
            remarks.put(DESCRIPTION_KEY, desc);
            return remarks;
        } catch (Exception e) {
            LOGGER.info("解析remarks错误", e);
            remarks.put(USER_NM_KEY, "");
            remarks.put(DESCRIPTION_KEY, DEF_TEXT);
            return remarks;
        }
    }


    /**
     * 加积分 消息
     *
     * @throws BizException
     */
    public CreditsMessageDto getAddCreditsMessage(CreditsMessageDto request) throws BizException {
        try {
            //新版积分接口url
            request.setHttpUrl(config.getNewQueryCreditsHost());

            // The incoming authParams must hold orderNum, uid, credits, description and transfer,
            // and they are read before the map is replaced below. A missing or non-numeric credits
            // fails in createAndGetRequestSn and comes out as BizException.
            Map<String, String> originAuthParams = request.getAuthParams();
            //这些参数都在原有的 authParams 中
            String orderNum = originAuthParams.get("orderNum");
            String uid = originAuthParams.get("uid");
            String credits = originAuthParams.get("credits");
            String description = originAuthParams.get("description");
            String transfer = originAuthParams.get("transfer");
            // consumerId and appId must be numeric strings; otherwise the NumberFormatException is
            // turned into BizException by the catch.
            Long cid = Long.valueOf(request.getConsumerId());

            JSONObject remarks = new JSONObject();
            remarks.put(USER_NM_KEY, transfer);
            remarks.put(DESCRIPTION_KEY, description);
            // For ADD_CREDITS an existing row for the same order is reused, so a resent add
            // message carries the same requestId and bizId as before.
            ZHCreditsLogDO log = createAndGetRequestSn(credits, orderNum, Long.valueOf(request.getAppId()), LogTypeEnum.ADD_CREDITS, cid, uid, null, remarks.toJSONString());

            //获取authParams
            Map<String, String> authParams = Maps.newHashMap();
            JSONObject body = new JSONObject();
            body.put("partnerCode", config.getPartnerCode());
            body.put("requestId", log.getRequestSn());
            String timestamp = System.currentTimeMillis() + "";
            body.put("timestamp", timestamp);
            body.put("transCode", config.getUpdateCreditsTransCode());
            body.put("sign", SHAEncrypt4ABCUtils.encrypt(
                    config.getSalt() + config.getPartnerCode() + log.getRequestSn() + timestamp));
            JSONObject reqData = new JSONObject();
            reqData.put("domainCode", config.getWpaId());
            reqData.put("extId", uid);
            reqData.put("pointSource", "MCD-DB");
            // DB-COMMON marks an add; subtracts send CONSUME and rollbacks ROLLBACK, all under the
            // same update transaction code.
            reqData.put("pointType", "DB-COMMON");
            reqData.put("originValue", credits);
            reqData.put("bizId", orderNum);
            body.put("reqData", reqData);

            // The original authParams are replaced entirely: the sender gets only the serialized
            // body and the isZhCreditsRequest flag. parseCreditsRsp later reads requestId back
            // from this "body" entry.
            authParams.put("body", body.toString());
            authParams.put("isZhCreditsRequest", "1");

            request.setAuthParams(authParams);
            //置为post请求
            request.setHttpType("post");
            return request;
        } catch (Exception ex) {
            // Any failure, including a failed row insert, is logged with the whole request and
            // rethrown as BizException, which stops the credit flow.
            LOGGER.info("ZHCreditsApi call getSubCreditsMessage error , request = {}", JSONObject.toJSONString(request), ex);
            throw new BizException("合作方扣积分流程中断");
        }
    }

    /**
     * 扣积分 消息
     *
     * @throws BizException
     */
    public CreditsMessage getSubCreditsMessage(CreditsMessage request) throws BizException {
        try {
            //新版积分接口url
            request.setHttpUrl(config.getNewQueryCreditsHost());

            Map<String, String> originAuthParams = request.getAuthParams();
            //这些参数都在原有的 authParams 中
            String orderNum = originAuthParams.get("orderNum");
            String uid = originAuthParams.get("uid");
            String description = originAuthParams.get("description");
            String transfer = originAuthParams.get("transfer");
            String credits = originAuthParams.get("credits");
            // Unlike the add path, every call inserts a new SUB_CREDITS row. Repeating the call
            // for one order therefore gives a new requestId each time while bizId stays the order
            // number.
            Long cid = Long.valueOf(request.getConsumerId());

            JSONObject remarks = new JSONObject();
            remarks.put(USER_NM_KEY, transfer);
            remarks.put(DESCRIPTION_KEY, description);
            String requestSn = createAndGetRequestSn(credits, orderNum, Long.valueOf(request.getAppId()),
                    LogTypeEnum.SUB_CREDITS, cid, uid, null, remarks.toJSONString()).getRequestSn();

            //获取authParams
            Map<String, String> authParams = Maps.newHashMap();
            JSONObject body = new JSONObject();
            body.put("partnerCode", config.getPartnerCode());
            body.put("requestId", requestSn);
            String timestamp = System.currentTimeMillis() + "";
            body.put("timestamp", timestamp);
            body.put("transCode", config.getUpdateCreditsTransCode());
            body.put("sign", SHAEncrypt4ABCUtils.encrypt(
                    config.getSalt() + config.getPartnerCode() + requestSn + timestamp));
            JSONObject reqData = new JSONObject();
            reqData.put("domainCode", config.getWpaId());
            reqData.put("extId", uid);
            reqData.put("pointSource", "MCD-DB");
            // CONSUME marks a deduction; the bizId below, the bare order number, is what
            // rollbackCredits later sends as consumedBizId.
            reqData.put("pointType", "CONSUME");
            reqData.put("originValue", credits);
            reqData.put("bizId", orderNum);
            body.put("reqData", reqData);

            authParams.put("body", body.toString());
            authParams.put("isZhCreditsRequest", "1");

            request.setAuthParams(authParams);
            //置为post请求
            request.setHttpType("post");
            return request;
        } catch (Exception ex) {
            LOGGER.info("ZHCreditsApi call getSubCreditsMessage error , request = {}", JSONObject.toJSONString(request), ex);
            throw new BizException("合作方扣积分流程中断");
        }
    }

    /**
     * 扣积分 消息
     *
     * @throws BizException
     */
    public SubCreditsMsgWrapper getSubCreditsMessage(SubCreditsMsgWrapper subCreditsMsgWrapper) throws BizException {
        try {
            //新版积分接口url
            subCreditsMsgWrapper.setHttpUrl(config.getNewQueryCreditsHost());

            // Builds the same body as the CreditsMessage overload, but the auth params sit on the
            // wrapped SubCreditsMsgDto, and the consumer and app ids are already Long, so nothing
            // is parsed from strings.
            SubCreditsMsgDto msg = subCreditsMsgWrapper.getSubCreditsMsg();
            Map<String, String> originAuthParams = msg.getAuthParams();

            //这些参数都在原有的 authParams 中
            String orderNum = originAuthParams.get("orderNum");
            String uid = originAuthParams.get("uid");
            String credits = originAuthParams.get("credits");
            String description = originAuthParams.get("description");
            String transfer = originAuthParams.get("transfer");
            Long cid = msg.getConsumerId();

            JSONObject remarks = new JSONObject();
            remarks.put(USER_NM_KEY, transfer);
            remarks.put(DESCRIPTION_KEY, description);
            String requestSn = createAndGetRequestSn(credits, orderNum, msg.getAppId(), LogTypeEnum.SUB_CREDITS, cid, uid, null, remarks.toJSONString()).getRequestSn();

            //获取authParams
            Map<String, String> authParams = Maps.newHashMap();
            JSONObject body = new JSONObject();
            body.put("partnerCode", config.getPartnerCode());
            body.put("requestId", requestSn);
            String timestamp = System.currentTimeMillis() + "";
            body.put("timestamp", timestamp);
            body.put("transCode", config.getUpdateCreditsTransCode());
            body.put("sign", SHAEncrypt4ABCUtils.encrypt(
                    config.getSalt() + config.getPartnerCode() + requestSn + timestamp));
            JSONObject reqData = new JSONObject();
            reqData.put("domainCode", config.getWpaId());
            reqData.put("extId", uid);
            reqData.put("pointSource", "MCD-DB");
            reqData.put("pointType", "CONSUME");
            reqData.put("originValue", credits);
            reqData.put("bizId", orderNum);
            body.put("reqData", reqData);

            authParams.put("body", body.toString());
            authParams.put("isZhCreditsRequest", "1");

            msg.setAuthParams(authParams);
            // This DTO takes the HTTP method as an integer code, set to 2 here, while the other
            // two methods set the string "post".
            msg.setHttpType(2);
            return subCreditsMsgWrapper;
        } catch (Exception ex) {
            LOGGER.info("ZHCreditsApi call getSubCreditsMessage error , subCreditsMsgWrapper = {}", JSONObject.toJSONString(subCreditsMsgWrapper), ex);
            throw new BizException("合作方扣积分流程中断");
        }
    }

    /**
     * 解析积分接口返回值，转为兑吧的结构
     */
    public String parseCreditsRsp(String body, Map<String, String> authParams) {
        // Turns the partner's reply into a map with status ok or fail, bizId, an optional
        // errorMessage and an optional fresh balance, then serializes that map.
        JSONObject responseBody;
        try {
            // An empty body parses to null and is read as an empty object, so it gives "fail".
            responseBody = ObjectUtils.defaultIfNull(JSONObject.parseObject(body), new JSONObject());
        } catch (Exception e) {
            LOGGER.error("JSON.parseObject:", e);
            // A body that is not valid JSON is passed through unchanged instead of being converted
            // to the Talrevex structure.
            return body;
        }

        //组webDocument参数
        Map<String, String> talrevexDoc = new HashMap<>();
        //根据响应报文的resCode，判断请求的状态
        if (Objects.equals(responseBody.getString("resCode"), "0000")) {
            // Success needs both resCode "0000" and resData.isSaved "Y"; for example, resCode
            // "0000" with isSaved "N" still gives fail with the partner's resMsg.
            if (Objects.equals(responseBody.getJSONObject("resData").getString("isSaved"), "Y")) {
                //请求成功
                talrevexDoc.put("status", "ok");
                // bizId starts empty and is overwritten below with the requestId when the request
                // body carries one.
                talrevexDoc.put("bizId", "");
            } else {
                //请求失败
                talrevexDoc.put("status", "fail");
                talrevexDoc.put("errorMessage", responseBody.getString("resMsg"));
            }
        } else {
            //请求失败
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("errorMessage", responseBody.getString("resMsg"));
        }

        // authParams must be the map built by the message methods above, because the requestId is
        // recovered from its "body" JSON rather than from the reply.
        JSONObject params = JSONObject.parseObject(authParams.get("body"));
        String requestId = params.getString("requestId");

        // Without a requestId, bizId stays "" on success and is absent on failure.
        if (requestId != null) {
            talrevexDoc.put("bizId", requestId);
        }
        // 重新查询用户的积分余额信息
        ZHCreditsLogDO log = zhCreditsLogDAO.findByRequestSn(requestId);
        // The log row is found by request serial; if no row matches, the reply is not stored and
        // no balance is queried.
        if (log != null) {

            // 记录请求的返回值
            zhCreditsLogDAO.updateResponseInfo(log.getId(), body);

            // The balance comes from a second, blocking partner call for the row's uid; a null
            // result just leaves out the credits key.
            String credits = queryConsumerCredits(log.getUid());
            if (credits != null) {
                talrevexDoc.put("credits", credits);
            }
        }
        //将body重置为Duiba的结构
        return JsonTool.objectToJson(talrevexDoc);

    }

    //查询用户积分
    private String queryConsumerCredits(String uid) {

        // Declared outside the try so that both catch blocks can log the serial used; it stays
        // null if generating it failed.
        String requestSn = null;

        try {
            //新版积分接口url
            HttpPost post = new HttpPost(config.getNewQueryCreditsHost());

            // 生成请求号
            requestSn = zhCreditsLogDAO.generateNewRequestSn(config.getPartnerCode());

            // No log row is inserted for this query; the serial serves only as requestId and in
            // the signature.
            JSONObject body = new JSONObject();
            body.put("partnerCode", config.getPartnerCode());
            body.put("requestId", requestSn);
            String timestamp = System.currentTimeMillis() + "";
            body.put("timestamp", timestamp);
            // Uses the get-credits transaction code, and reqData holds only domainCode and extId,
            // unlike the update requests.
            body.put("transCode", config.getGetCreditsTransCode());
            body.put("sign", SHAEncrypt4ABCUtils.encrypt(
                    config.getSalt() + config.getPartnerCode() + requestSn + timestamp));
            JSONObject reqData = new JSONObject();
            reqData.put("domainCode", config.getWpaId());
            reqData.put("extId", uid);
            body.put("reqData", reqData);

            // UTF-8 is passed explicitly both to the entity and to EntityUtils when reading the
            // reply.
            StringEntity postEntity = new StringEntity(body.toJSONString(), "utf-8");
            postEntity.setContentEncoding("utf-8");
            postEntity.setContentType("application/json");
            post.setEntity(postEntity);

            try (CloseableHttpResponse response = httpClient.execute(post)) {
                String ret = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject result = JSONObject.parseObject(ret);
                String resCode = result.getString("resCode");
                if (Objects.equals(resCode, "0000")) {
                    // 请求成功
                    JSONObject data = result.getJSONObject("resData");
                    // resCode "0000" without resData is treated as an unknown user; otherwise the
                    // partner's rewardPoint string is returned unchanged.
                    if (data != null) {
                        return data.getString("rewardPoint");
                    } else {
                        LOGGER.info("合作方定制积分查询接口用户不存在 openid={}", uid);
                        return null;
                    }
                } else {
                    LOGGER.info("合作方定制积分查询接口调用异常 code={}, msg={}, requestSn={}", resCode, result.getString("resMsg"), requestSn);
                    LOGGER.info(result.toString());
                    return null;
                }
            } catch (Exception e) {
                // Every failure path returns null, so callers get either the partner's balance
                // string or null, never an exception.
                LOGGER.info("合作方定制积分查询接口调用异常 uid={}, requestSn={}", uid, requestSn, e);
                return null;
            }
        } catch (Exception ex) {
            LOGGER.info("合作方定制积分查询接口调用异常 uid={} requestSn={}", uid, requestSn, ex);
            return null;
        }
    }

    /**
     * 生成请求记录 加积分、扣积分和回滚时候
     *
     */
    private ZHCreditsLogDO createAndGetRequestSn(String credits, String orderNum, Long appId, LogTypeEnum logTypeEnum, Long cid, String uid, String lastRequestSn, String remarks) throws BizException {
        //生成处于created状态的记录并返回，加积分时已有记录则复用
        ZHCreditsLogDO log;

        // SUB_CREDITS and ROLL_BACK_CREDITS always insert a new row with a fresh serial. A found
        // ADD_CREDITS row is returned as stored, so the credits, uid and remarks passed in are
        // ignored for it and its status is not reset.
        switch (logTypeEnum) {
            case SUB_CREDITS:
                log = new ZHCreditsLogDO();
                log.setRequestSn(zhCreditsLogDAO.generateNewRequestSn(config.getPartnerCode()));
                log.setAppId(appId);
                // credits must be a decimal long string; null or non-numeric input throws here
                // before insert, so no row is written.
                log.setCredits(Long.valueOf(credits));
                log.setLogType(logTypeEnum.getType());
                log.setLogStatus(LogStatusEnum.CREATED.getCode());
                log.setOrderNum(orderNum);
                log.setCid(cid);
                log.setUid(uid);
                log.setRemarks(remarks);
                zhCreditsLogDAO.insert(log);
                break;
            case ADD_CREDITS:
                log = zhCreditsLogDAO.findByOrderNumAndLogType(orderNum, LogTypeEnum.ADD_CREDITS);
                if (log == null) {
                    log = new ZHCreditsLogDO();
                    log.setRequestSn(zhCreditsLogDAO.generateNewRequestSn(config.getPartnerCode()));
                    log.setAppId(appId);
                    log.setCredits(Long.valueOf(credits));
                    log.setLogType(logTypeEnum.getType());
                    log.setLogStatus(LogStatusEnum.CREATED.getCode());
                    log.setOrderNum(orderNum);
                    log.setCid(cid);
                    log.setUid(uid);
                    log.setRemarks(remarks);
                    zhCreditsLogDAO.insert(log);
                }
                break;
            case ROLL_BACK_CREDITS:
                log = new ZHCreditsLogDO();
                log.setRequestSn(zhCreditsLogDAO.generateNewRequestSn(config.getPartnerCode()));
                log.setAppId(appId);
                log.setCredits(Long.valueOf(credits));
                log.setLogType(logTypeEnum.getType());
                log.setLogStatus(LogStatusEnum.CREATED.getCode());
                log.setOrderNum(orderNum);
                // Only rollback rows record lastRequestSn, which links them to the subtract row
                // they reverse.
                log.setLastRequestSn(lastRequestSn);
                log.setCid(cid);
                log.setUid(uid);
                log.setRemarks(remarks);
                zhCreditsLogDAO.insert(log);
                break;
            // Reached only for another LogTypeEnum value; the three callers in this class pass
            // only the three types handled above.
            default:
                throw new BizException("合作方扣积分流程中断");
        }

        return log;
    }
}
