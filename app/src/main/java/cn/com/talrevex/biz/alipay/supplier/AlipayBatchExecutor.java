/*
 * Collects payout orders in an in-memory queue and sends them in batches, from a scheduled task,
 * to the Alipay batch transfer service configured at requestUrl. addAlipayOrder passes each order
 * through the message service's uniqueness check and then queues it. Every 3 seconds innerRun
 * drains up to batchCount orders, inserts a batch log row and builds the batch number from that
 * row's id. postRequest then sends a signed form POST and writes a matching logged URL, the order
 * numbers and the response body back into the same row. The queue is the only state shared between
 * callers and the scheduler thread, and queued orders exist only in memory.
 */
package cn.com.talrevex.biz.alipay.supplier;

import cn.com.talrevex.biz.alipay.dao.AlipayBatchLogDAO;
import cn.com.talrevex.biz.alipay.domain.AlipayBatchLogDO;
import cn.com.talrevex.biz.alipay.domain.AlipayOfficialRequest;
import cn.com.talrevex.service.MessageService;
import cn.com.talrevex.tool.CodeException;
import cn.com.talrevex.tool.ErrorCode;
import cn.com.talrevex.tool.HttpRequestLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * alipay批量执行器
 * 
 */
@Deprecated
@Service
public class AlipayBatchExecutor implements InitializingBean {

	private static Logger log = LoggerFactory
			.getLogger(AlipayBatchExecutor.class);

	@Value("${supplier.supply.alipay.url}")
	private String requestUrl;

	@Value("${supplier.supply.alipay.batchNotifyUrl}")
	private String batchNotifyUrl;

	@Value("${supplier.supply.alipay.account}")
	private String account;

	/**
	 * This is the notify_url sent in the actual POST; batchNotifyUrl goes only into the logged URL
	 * built by generateUrl.
	 */
	@Value("${supplier.supply.tawalipay.batchNotifyUrl}")
	private String tawBatchNotifyUrl;

	/**
	 * Secret appended to the sorted parameter string before hashing; it is never sent as a
	 * parameter itself.
	 */
	@Value("${supplier.supply.alipay.md5Key}")
	private String md5Key;

	@Value("${supplier.supply.alipay.partner}")
	private String partner;

	/**
	 * Upper bound on orders drained per scheduled run; innerRun reads it on every loop check, so a
	 * change through setBatchCount applies from the next run.
	 */
	private Integer batchCount = 100;

	private static final String ACCOUNT_NAME = "Example Company Ltd";
	/**
	 * Charset for the bytes that are hashed, the form body, the URL-encoded log URL and the
	 * _input_charset parameter.
	 */
	private static final String CHART_SET = "utf-8";

	@Autowired
	private AlipayBatchLogDAO alipayBatchLogDAO;

	@Autowired
	private MessageService messageService;

	@Resource
	private ScheduledExecutorService scheduler;

	@Resource(name = "httpClient")
	private CloseableHttpClient httpClient;

	/**
	 * Unbounded thread-safe hand-off between addAlipayOrder callers and the scheduler thread.
	 */
	private LinkedBlockingQueue<AlipayOfficialRequest> queue = new LinkedBlockingQueue<AlipayOfficialRequest>();

	public Integer getQueueSize() {
		return queue.size();
	}

	/**
	 * Snapshots the queue keyed by order number. Iterating a LinkedBlockingQueue is weakly
	 * consistent, so concurrent adds or polls may or may not show up, and two queued requests with
	 * the same order number collapse into the later one.
	 */
	public Map<String, Object> dumpDetail() {
		Map<String, AlipayOfficialRequest> maps = new HashMap<String, AlipayOfficialRequest>();
		for (AlipayOfficialRequest request : queue) {
			maps.put(request.getOrderNum(), request);
		}
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("runningStat", maps);
		return map;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Exceptions are caught inside the task because ScheduledExecutorService never runs a
		// periodic task again once it throws. With a fixed delay the first run starts 3 s after
		// startup and each later run starts 3 s after the previous one ends, so a 30 s POST never
		// overlaps the next scheduled run.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					innerRun();
				} catch (Exception e) {
					log.error("AlipayBatchExecutor scheduleWithFixedDelay error",
							e);
				}
			}
		}, 3, 3, TimeUnit.SECONDS);
		log.info("AlipayBatchExecutor schedule started");
	}

	public void innerRun() {
		List<AlipayOfficialRequest> list = new ArrayList<AlipayOfficialRequest>();
		// The isEmpty check ends the loop early on a short queue, and poll can still return null
		// if another consumer emptied it in between. With 250 queued and batchCount 100, one run
		// takes 100 and leaves 150 for later runs.
		for (int i = 0; i < batchCount && !queue.isEmpty(); i++) {
			AlipayOfficialRequest alipayOfficialReq = queue.poll();
			if (alipayOfficialReq != null) {
				list.add(alipayOfficialReq);
			}
		}
		// An empty drain does nothing: no log row and no request.
		if (!list.isEmpty()) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");

			AlipayBatchLogDO blog = new AlipayBatchLogDO(true);
			try {
				alipayBatchLogDAO.insert(blog);
			} catch (RuntimeException e) {
				// Without the row there is no batchNo: the polled orders go back on the queue.
				queue.addAll(list);
				throw e;
			}

			// The batch number is the 14-digit local timestamp followed by the log row's id read
			// after insert. Id 57, for example, gives those 14 digits followed by 57, which keeps
			// batches from the same second distinct.
			String batchNo = f.format(new Date()) + blog.getId();

			List<String> orderNums = new ArrayList<String>();
			for (AlipayOfficialRequest alipayOfficialRequest : list) {
				orderNums.add(alipayOfficialRequest.getOrderNum());
			}

			// Once posting starts the orders are not requeued; postRequest only logs a failure and
			// records an empty response.
			postRequest(list, blog, batchNo, orderNums);
		}
	}

	private void postRequest(List<AlipayOfficialRequest> list,
			AlipayBatchLogDO blog, String batchNo, List<String> orderNums) {
		// This URL is built only for the request log and the log row; what is actually sent is the
		// form POST from generatePostRequest.
		String url = generateUrl(batchNo, list);
		// Stays empty when building, sending or reading fails, and the log row then records that
		// empty string.
		String body = "";
		CloseableHttpResponse response = null;
		try {
			HttpPost post = generatePostRequest(batchNo, list);
			post.setConfig(getTimeoutConfig());
			HttpRequestLog.logUrl("[action alipay] [tag request] [url " + url
					+ "]");
			response = httpClient.execute(post);
			body = EntityUtils.toString(response.getEntity());
			HttpRequestLog.logUrl("[action alipay] [tag response] [body "
					+ body + "]");
		} catch (Exception e) {
			log.error("scheduler httpclient error", e);
		} finally {
			try {
				// Runs in finally so the log row gets the batch number, order numbers and URL
				// whether or not the request succeeded. An update failure is only logged, so the
				// response below is still closed.
				AlipayBatchLogDO ablog = new AlipayBatchLogDO(blog.getId());
				ablog.setBatchNo(batchNo);
				ablog.setAllOrderNums(orderNums);
				ablog.setRequestUrl(url);
				ablog.setResponse(body);
				alipayBatchLogDAO.update(ablog);
			} catch (Exception e) {
				log.error("scheduler update log error", e);
			}
			// Null when execute threw; closing a response returns its connection to the client's
			// pool.
			if (response != null) {
				try {
					response.close();
				} catch (Exception e) {
					log.error("close CloseableHttpResponse error", e);
				}
			}
		}
	}

	private RequestConfig getTimeoutConfig() {
		// Allows 30 s each to open a connection, to lease one from the client's pool, and to wait
		// between response data packets.
		return RequestConfig.custom().setConnectTimeout(30 * 1000)
				.setConnectionRequestTimeout(30 * 1000)
				.setSocketTimeout(30 * 1000).build();
	}

	public void addAlipayOrder(AlipayOfficialRequest req) {
		// Orders that fail messageService.messageUniqueCheck for the alipay channel are dropped
		// with no log entry; add never blocks, since the queue is unbounded.
		if (!messageService.messageUniqueCheck(req.getOrderNum(), "alipay")) {
			return;
		}
		queue.add(req);
		HttpRequestLog.logUrl("[action alipay] [tag request] [bizId "
				+ req.getOrderNum() + "] [url submit in batch queue]");
	}

	private HttpPost generatePostRequest(String batchNo,
			List<AlipayOfficialRequest> list) {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String payDate = format.format(now);// 转账日期

		/*
		 * 待转账的单挑明细。 形式为：流水号1^收款方账号1^收款账号姓名1^付款金额1^备注说明1|流水号2^收款方账号2^
		 * 收款账号姓名2 ^付款金额2 ^备注说明 2 示例：1111^xxaabb
		 * @alipay.com ^不好^23.5^小样不错|123^xxcc@alipay.com ^美好^22.3^小样不错
		 */
		StringBuilder detailDataStr = new StringBuilder("");
		Integer fee = 0;
		AlipayOfficialRequest tAlipayOfficialReq;
		// Each order becomes orderNum^alipay^realname^quantity^memo followed by |. Orders A with
		// quantity 10 and B with quantity 5 give detail_data "A^…^10^…|B^…^5^…", batch_fee 15 and
		// batch_num 2.
		for (int i = 0; i < list.size(); i++) {
			tAlipayOfficialReq = list.get(i);
			String no = tAlipayOfficialReq.getOrderNum();
			String alipay = tAlipayOfficialReq.getAlipay();
			String realname = tAlipayOfficialReq.getRealname();
			String price = tAlipayOfficialReq.getQuantity() + "";
			fee = fee + tAlipayOfficialReq.getQuantity();
			String memo = tAlipayOfficialReq.getMemo();

			detailDataStr.append(no).append("^").append(alipay).append("^")
					.append(realname).append("^").append(price).append("^")
					.append(memo).append("|");
		}
		String detailData = detailDataStr.toString();
		// Removes only the final separator; an empty list leaves an empty string.
		if (detailData.endsWith("|"))
			detailData = detailData.substring(0, detailData.length() - 1);

		String batchFee = fee.toString();
		String batchNum = Integer.toString(list.size());
		Map<String, String> sParaTemp = new HashMap<String, String>();
		sParaTemp.put("service", "batch_trans_notify_no_pwd");
		sParaTemp.put("partner", partner);
		sParaTemp.put("_input_charset", CHART_SET);
		sParaTemp.put("notify_url", tawBatchNotifyUrl);
		sParaTemp.put("email", account);// 付款账户
		sParaTemp.put("account_name", ACCOUNT_NAME);
		sParaTemp.put("pay_date", payDate);
		sParaTemp.put("batch_no", batchNo);
		sParaTemp.put("batch_fee", batchFee);
		sParaTemp.put("batch_num", batchNum);
		sParaTemp.put("detail_data", detailData);
		// The signing string is the keys in String order joined as key=value with &, with values
		// unencoded. Underscore sorts before lowercase letters, so _input_charset comes first, and
		// batch_no comes before batch_num.
		List<String> keys = new ArrayList<String>(sParaTemp.keySet());
		Collections.sort(keys);

		StringBuilder stringBf = new StringBuilder("");
		for (String s : keys) {
			if (stringBf.toString().length() == 0) {
				stringBf.append(s).append("=").append(sParaTemp.get(s));
			} else {
				stringBf.append("&").append(s).append("=")
						.append(sParaTemp.get(s));
			}
		}
		// The key follows the last value directly, with no separator.
		stringBf.append(md5Key);

		String string = stringBf.toString();
		String sign = "";
		// If hashing fails, sign stays empty and the request is still sent.
		try {
			sign = toHexValue(encryptMD5(string.getBytes(Charset
					.forName(CHART_SET))));
		} catch (Exception e) {
			log.error("toHexValue", e);
		}
		// sign and sign_type are added after hashing, so neither is part of the signed string.
		sParaTemp.put("sign", sign);
		sParaTemp.put("sign_type", "MD5");

		// post
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(
				sParaTemp.size());
		for (Map.Entry<String, String> entry : sParaTemp.entrySet()) {
			String value = entry.getValue();
			// Parameters whose value is null are left out of the form body.
			if (value != null) {
				pairs.add(new BasicNameValuePair(entry.getKey(), value));
			}
		}

		// Makes sure a ? precedes the appended _input_charset query parameter, so the charset
		// travels in both the query string and the body.
		String url = requestUrl;
		if (!url.endsWith("?")) {
			url = url + "?";
		}
		HttpPost post = new HttpPost(url + "_input_charset=" + CHART_SET);
		post.setEntity(new UrlEncodedFormEntity(pairs, Charset
				.forName(CHART_SET)));
		post.addHeader("Content-Type",
				"application/x-www-form-urlencoded; text/html; charset="
						+ CHART_SET);

		return post;
	}

	/**
	 * Repeats generatePostRequest's parameters and signing but uses batchNotifyUrl as notify_url,
	 * and returns them as a query-string URL for logging and for the log row.
	 */
	private String generateUrl(String batchNo, List<AlipayOfficialRequest> list) {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String payDate = format.format(now);// 转账日期

		/*
		 * 待转账的单挑明细。 形式为：流水号1^收款方账号1^收款账号姓名1^付款金额1^备注说明1|流水号2^收款方账号2^
		 * 收款账号姓名2 ^付款金额2 ^备注说明 2 示例：1111^xxaabb
		 * @alipay.com ^不好^23.5^小样不错|123^xxcc@alipay.com ^美好^22.3^小样不错
		 */
		StringBuilder detailBf = new StringBuilder("");
		Integer fee = 0;
		AlipayOfficialRequest tAlipayOfficialReq;
		for (int i = 0; i < list.size(); i++) {
			tAlipayOfficialReq = list.get(i);
			String no = tAlipayOfficialReq.getOrderNum();
			String alipay = tAlipayOfficialReq.getAlipay();
			String realname = tAlipayOfficialReq.getRealname();
			String price = tAlipayOfficialReq.getQuantity() + "";
			fee = fee + tAlipayOfficialReq.getQuantity();
			String memo = tAlipayOfficialReq.getMemo();

			detailBf.append(no).append("^").append(alipay).append("^")
					.append(realname).append("^").append(price).append("^")
					.append(memo).append("|");
		}
		String detailData = detailBf.toString();
		if (detailData.endsWith("|"))
			detailData = detailData.substring(0, detailData.length() - 1);

		String batchFee = fee.toString();
		String batchNum = Integer.toString(list.size());
		Map<String, String> sParaTemp = new HashMap<String, String>();
		sParaTemp.put("service", "batch_trans_notify_no_pwd");
		sParaTemp.put("partner", partner);
		sParaTemp.put("_input_charset", CHART_SET);
		sParaTemp.put("notify_url", batchNotifyUrl);
		sParaTemp.put("email", account);// 付款账户
		sParaTemp.put("account_name", ACCOUNT_NAME);
		sParaTemp.put("pay_date", payDate);
		sParaTemp.put("batch_no", batchNo);
		sParaTemp.put("batch_fee", batchFee);
		sParaTemp.put("batch_num", batchNum);
		sParaTemp.put("detail_data", detailData);
		List<String> keys = new ArrayList<String>(sParaTemp.keySet());
		Collections.sort(keys);// 将参数按照参数名称的自然顺序从前到后排列。

		StringBuilder string = new StringBuilder();
		for (String s : keys) {
			if (string.length() == 0) {
				string.append(s).append("=").append(sParaTemp.get(s));
			} else {
				string.append("&").append(s).append("=")
						.append(sParaTemp.get(s));
			}
		}
		string.append(md5Key);
		String sign = "";
		try {
			sign = toHexValue(encryptMD5(string.toString().getBytes(
					Charset.forName(CHART_SET))));
		} catch (Exception e) {
			log.error("encryptMD5", e);
		}
		sParaTemp.put("sign", sign);
		sParaTemp.put("sign_type", "MD5");

		return assembleUrl(requestUrl, sParaTemp);
	}

	private static String assembleUrl(String url, Map<String, String> params) {
		// Each parameter is appended as key=value& in HashMap order, leaving a trailing &.
		// Non-empty values are URL-encoded, so a space becomes +, and a null value is written as
		// the text null.
		StringBuilder str = new StringBuilder(url);
		str.append("?");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			try {
				if (entry.getValue() != null && entry.getValue().length() != 0) {
					str.append(entry.getKey()).append("=")
							.append(URLEncoder.encode(entry.getValue(), CHART_SET))
							.append("&");
				} else {
					str.append(entry.getKey()).append("=")
							.append(entry.getValue()).append("&");
				}
			} catch (UnsupportedEncodingException e) {
				log.error("assembleUrl", e);
			}
		}
		return str.toString();
	}

	/**
	 * Converts a digest to a lowercase hex string, two characters per byte.
	 * 
	 * @param messageDigest
	 * @return
	 */
	private static String toHexValue(byte[] messageDigest) {
		if (messageDigest == null) {
			return "";
		} else {
			StringBuilder hexValue = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xff maps the signed byte to 0..255, so -1 becomes 255 and prints
				// ff. Values below 16 get a leading 0, so 10 prints 0a, and a 16-byte MD5 digest
				// gives 32 characters.
				int val = ((int) aMessageDigest) & 0xff;
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toString(val, 16));
			}
			return hexValue.toString();
		}
	}

	/**
	 * The java platform default message digest instance
	 * @param data
	 * @return
	 */
	private static byte[] encryptMD5(byte[] data) throws CodeException {
		try {
			// A new digest instance per call, so concurrent callers share no digest state;
			// NoSuchAlgorithmException is turned into a CodeException carrying ErrorCode.E9999999.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			log.error("encryptMD5", e);
			throw new CodeException(ErrorCode.E9999999);
		}
	}

	/**
	 * Replaces the injected value; only requests built after the call use it.
	 */
	public void setMd5Key(String md5Key) {
		this.md5Key = md5Key;
	}

	public void setAccount(String account) {
		this.account = account;
	}


	public void setBatchNotifyUrl(String batchNotifyUrl) {
		this.batchNotifyUrl = batchNotifyUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	/**
	 * Applies from the next innerRun, which compares against batchCount on each loop check.
	 */
	public void setBatchCount(Integer batchCount) {
		this.batchCount = batchCount;
	}

}
