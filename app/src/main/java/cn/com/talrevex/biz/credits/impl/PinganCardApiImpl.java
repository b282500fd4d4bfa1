/*
 * Turns a supplier request URL for a virtual goods order into a signed coin-grant call, and turns
 * the supplier's JSON reply into a status document. getVirturalRequest splits the URL and reads
 * orderNum, uid, params and ip from its query. buildGiveGoldenCoinsParams then MD5-signs those
 * values and fetches an access token through an RSA-signed GET. It rebuilds the query from these
 * results. getVirturalResponse runs the reply through checkResponse and reports success or the
 * failure message. The injected PinganCardConfig supplies app ids, channel, keys and URLs to every
 * step, and all HTTP calls share one static timeout setting.
 */
package cn.com.talrevex.biz.credits.impl;

import cn.com.talrevex.biz.credits.PinganCardApi;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.PinganCardConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 平安卡中心HTTP接口调用
 **/
@Service
public class PinganCardApiImpl implements PinganCardApi {

	private static final Logger logger= LoggerFactory.getLogger(PinganCardApiImpl.class);

	//平安卡中心md5withRSA加签算法名称
	private static final String RSA_KEY_ALGORITHM = "RSA";
	/**
	 * Used only by sign; the RSA key name above is used only to build the private key.
	 */
	private static final String SIGNATURE_ALGORITHM = "MD5withRSA";
	/**
	 * Splits host from query in analysisUrl and joins them again in getVirturalRequest.
	 */
	private static final String DELIMITER= "?";
	//错误信息中使用的固定分隔符
	private static final String  WORD_FIXED_FLAG= "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";
	/**
	 * 平安卡中心配置信息
	 */
	@Autowired
	private PinganCardConfig pinganCardConfig;

	@Override
	public Boolean isPingan(Long appId) {
		return pinganCardConfig.getAppIds().contains(appId);
	}

	/**
	 * 组装虚拟商品请求
	 * @param request 供货商请求
	 * @return 供货商请求
	 */
	@Override
	public SupplierRequest getVirturalRequest(SupplierRequest request) {
		String url=request.getHttpUrl();
		//分析、拆分地址
		List<String> analysis = analysisUrl(url);
		// The list is empty only for a blank URL, and then the request is returned unchanged.
		if(CollectionUtils.isEmpty(analysis)){return request;}
		String host = analysis.get(0);
		Map<String, String> params = AssembleTool.getUrlParams(analysis.get(1));
		// The params value must be present, because buildGiveGoldenCoinsParams calls contains on
		// it before any null check.
		String paramString = this.buildGiveGoldenCoinsParams(params.get("orderNum"), params.get("uid"), params.get("params"), params.get("ip"));
		// The original query is replaced as a whole, so any parameter not rebuilt by
		// buildGiveGoldenCoinsParams is dropped.
		request.setHttpUrl(host+DELIMITER+paramString);
		return request;
	}

	/**
	 * 供货商的请求处理返回
	 * @param body 供货商的返回
	 * @return 处理结果json
	 */
	@Override
	public String getVirturalResponse(String body) {
		Map<String, String> talrevexDoc = new HashMap<String, String>();
		try {
			// Any exception, a parse error included, becomes status fail carrying its message, so
			// this method itself does not throw for a bad body.
			String data = checkResponse(body);
			talrevexDoc.put("status", "success");
			talrevexDoc.put("data", data);
		} catch (Exception e) {
			talrevexDoc.put("status", "fail");
			talrevexDoc.put("errorMessage", e.getMessage());
			logger.info("[PinganCardApiImpl-getVirturalResponse]平安卡中心-虚拟商品请求响应解析异常:",e);
		}
		return JsonTool.objectToJson(talrevexDoc);
	}

	/**
	 * 检查解析返回体信息
	 * @param result 返回体信息
	 * @return
	 * @throws BizException
	 */
	private String checkResponse(String result) throws BizException{
		JSONObject resultJson = JSONObject.parseObject(result);
		// A null, empty or JSON-null body parses to null here.
		if (null == resultJson){
			throw new BizException("平安卡中心-发金币解析返回体失败");
		}
		if("950008".equals(resultJson.getString("responseCode"))){//{"responseCode": "950008"}<br>
			logger.info("平安卡中心-发金币返回失败，{}", resultJson.toJSONString());
			// The bracketed user-facing text comes first, then the dash separator, then the raw
			// reply, so readers can cut the message at the separator.
			throw new BizException("【您已达到每日/月领取上限，无法继续领取】"+ WORD_FIXED_FLAG+resultJson);
		}
		if("000010".equals(resultJson.getString("responseCode"))){//{"responseCode": "000010"}<br>
			logger.info("平安卡中心-发金币返回失败，{}", resultJson.toJSONString());
			throw new BizException("【当前系统繁忙，奖励未发放，请稍后再试】"+WORD_FIXED_FLAG+resultJson);
		}
		// This also catches a reply with no responseCode; here the separator comes before the
		// text.
		if(!"000000".equals(resultJson.getString("responseCode"))){
			logger.warn("平安卡中心-发金币返回失败，{}", resultJson.toJSONString());
			throw new BizException(WORD_FIXED_FLAG+"金币发放异常："+resultJson);
		}
		return "发金币成功";
	}

	/**
	 * 组装请求参数并加签
	 * @param outsourceId 订单号
	 * @param openId openId
	 * @param thirdActiviId 活动标识
	 * @param ip ip地址
	 * @return
	 */
	private String buildGiveGoldenCoinsParams(String outsourceId, String openId, String thirdActiviId, String ip) {
		// The literal text null is used in both the signature string and the query, so the two
		// stay consistent.
		if(StringUtils.isBlank(ip)){
			logger.info("平安卡中心-发金币未获取到ip，请检查运营trade-access-web配置项，订单号：{}", outsourceId);
			ip="null";
		}
		StringBuilder stringBuilder=new StringBuilder();
		// The same timestamp goes into the signature and the timeStamp parameter; they must match.
		Long now = System.currentTimeMillis();
		String thirdPart=pinganCardConfig.getThirdPart();
		// Commas are split before colons, so the colon part must sit left of the comma. For
		// example, A1:P9,T5 gives thirdPart T5, then activity A1 and planCode P9. A1,T5:P9 instead
		// gives thirdPart T5:P9 and no planCode.
		if(thirdActiviId.contains(",")){
			//新版商品支持独立thirdPart值
			String[] ths = thirdActiviId.split(",");
			if(ths.length != 2){
				logger.warn("平安卡中心配置错误请运营检查虚拟商品配置:thirdActiviId：{}",thirdActiviId);
			}else{
				thirdPart = ths[1];
				thirdActiviId = ths[0];
			}
		}else{
			logger.info("平安卡中心-发金币虚拟商品标志符{}不带新活动thirdPart，请检查商品配置,订单号{},如果是老平安的活动则不用处理，商品",
					thirdActiviId, outsourceId);
		}
		String planCode  = "";
		if(thirdActiviId.contains(":")){
			String[] pcs = thirdActiviId.split(":");
			if(pcs.length != 2){
				logger.warn("平安卡中心配置错误请运营检查虚拟商品配置:thirdActiviId-pcs：{}",thirdActiviId);
			}else{
				planCode = thirdActiviId.split(":")[1];
				thirdActiviId =  thirdActiviId.split(":")[0];
			}
		}
		// Values are joined with no separators in a fixed order, and the interface key is only
		// signed, never sent. An empty planCode adds nothing.
		String originalValue=now + openId + thirdPart + thirdActiviId + outsourceId +
				pinganCardConfig.getInterfaceKey() + ip + planCode;
		String sign= DigestUtils.md5Hex(originalValue);
		String accessToken=null;
		int tokenFlag=0;
		// Asks for a token up to four times and then goes on with whatever the last call returned.
		while(StringUtils.isBlank(accessToken)){
			tokenFlag++;
			accessToken=this.getAccessToken();
			if(tokenFlag>=4){
				logger.warn("平安卡中心-发金币连续3次失败！");
				break;
			}
		}
		stringBuilder.append("channel=").append(pinganCardConfig.getChannel())
				.append("&accessToken=").append(accessToken)
				.append("&thirdPart=").append(thirdPart)
				.append("&sign=").append(sign)
				.append("&timeStamp=").append(now)
				.append("&outsourceId=").append(outsourceId)
				.append("&openId=").append(openId)
				.append("&ip=").append(ip)
				.append("&activityCode=").append(thirdActiviId);
		// planCode is sent only when it was split out, matching its empty contribution to the
		// signature.
		if(StringUtils.isNotBlank(planCode)){
			stringBuilder.append("&planCode=").append(planCode);
		}
		return stringBuilder.toString();
	}

	/**
	 *
	 * @return token信息
	 */
	private String getAccessToken() {
		StringBuilder stringBuilder=new StringBuilder();
		// longValue truncates, giving an integer from 0 to 9999, and the same value is both signed
		// and sent.
		Double random = Math.random()*10000;//随机数:0-9999
		Long timestamp = System.currentTimeMillis();
		// The signed text is channel, random and timestamp joined by semicolons, and all three are
		// repeated in the query.
		String data=pinganCardConfig.getChannel() + ";" + random.longValue() + ";" + timestamp;
		try {
			String sign= this.sign(data.getBytes(), pinganCardConfig.getPrivateKey());
			// Parameters are appended straight after the configured URL, so that URL must already
			// end with a query separator.
			stringBuilder.append(pinganCardConfig.getAccessTokenUrl()).append("channel=").append(pinganCardConfig.getChannel())
					.append("&random=").append(random.longValue())
					.append("&timestamp=").append(timestamp)
					.append("&sign=").append(sign);
			// When doGet returns null for a non-200 status, the null response fails on getString;
			// the catch turns that into a null token.
			JSONObject response = JSONObject.parseObject(this.doGet(stringBuilder.toString()));
			return  response.getString("accessToken");
		} catch (Exception e) {
			logger.warn("平安卡中心-发金币获取token失败 生成公钥失败，{}",data,e);
			return null;
		}
	}

	/**
	 * MD5withRSA加签
	 * @param data 将待加签数据
	 * @param pri_key 加签私钥
	 * @return
	 * @throws Exception
	 */
	public static String sign(byte[] data,String pri_key) throws Exception {
		// The key is expected as Base64 of a PKCS#8 RSA private key. A bad key throws here and
		// reaches the caller.
		byte[] pri_key_bytes = Base64.decodeBase64(pri_key);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pri_key_bytes);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALGORITHM);
		PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(priKey);
		signature.update(data);
		 return Base64.encodeBase64String(signature.sign());
	}

	/**
	 * Allows 2000 ms each for leasing a connection, connecting and waiting for data.
	 */
	private static RequestConfig config = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(2000).setSocketTimeout(2000).build();

	/**
	 *
	 * @param url 请求地址
	 * @return 返回
	 * @throws Exception
	 */
	public static String doGet(String url) throws Exception {
		// A new client is built and closed on every call, so no connections are reused.
		CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(config).build();
		CloseableHttpResponse response =null;
		try {
			HttpGet httpget=new HttpGet(url);
			response=httpclient.execute(httpget);
			// A non-200 status gives null without reading the body.
			if(response.getStatusLine().getStatusCode()!=200){
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			//重新抛出异常
			throw e;
		}finally {
			// Closes the response before the client. A failure while closing is swallowed so it
			// cannot hide the result or the original exception.
			try {
				if(null!=response) {
					response.close();
				}
				httpclient.close();
			} catch (IOException e) {
				//关闭响应或客户端失败，已经处理不需要重新抛出异常
			}
		}
	}

	/**
	 * 处理url分析地址和参数并分开，两个节点一个是地址，一个是参数
	 * @param url 分析链接
	 * @return
	 */
	private static List<String> analysisUrl(String url){
		List<String> analysis= Lists.newArrayList();
		if(StringUtils.isNotBlank(url)){
			// Splits only at the first question mark. For example, h/p?a=1&b=2 gives h/p and
			// a=1&b=2.
			int index = url.indexOf(DELIMITER);
			if(index!=-1){
				analysis.add(url.substring(0,index));
				analysis.add(url.substring(index+1,url.length()));
			}else{
				// With no query, an empty second entry keeps the list at two items, so the
				// caller's get(1) is always valid.
				analysis.add(url);
				analysis.add("");
			}
		}
		return analysis;
	}
}
