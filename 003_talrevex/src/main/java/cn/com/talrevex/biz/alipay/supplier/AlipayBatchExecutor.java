/*
 * Collects payout requests in an in-memory queue and sends them to Alipay in batches.
 * addAlipayOrder enqueues a request once messageService's unique check passes, and a single-thread
 * scheduler started in afterPropertiesSet runs innerRun to drain up to batchCount requests at a
 * time. Each batch first inserts a log row whose id forms the batch number. The batch is then
 * MD5-signed and posted as a form, and finally the log row is updated with the order numbers, a
 * separately signed URL and the response body. destroy stops the scheduler, and the queue lives
 * only in memory.
 */
package cn.com.talrevex.biz.alipay.supplier;

import cn.com.talrevex.biz.alipay.dao.AlipayBatchLogDAO;
import cn.com.talrevex.biz.alipay.domain.AlipayBatchLogDO;
import cn.com.talrevex.biz.alipay.domain.AlipayOfficialRequest;
import cn.com.talrevex.message.MessageService;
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
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AlipayBatchExecutor implements InitializingBean, DisposableBean {
    private static Logger log = LoggerFactory.getLogger(AlipayBatchExecutor.class);

    /**
     * Base endpoint: generatePostRequest adds "?" only if missing, while assembleUrl always
     * appends one.
     */
    @Value("${supplier.supply.alipay.url}")
    private String requestUrl;

    /**
     * Used as notify_url only in generateUrl, whose result is logged, not sent.
     */
    @Value("${supplier.supply.alipay.batchNotifyUrl}")
    private String batchNotifyUrl;


    @Value("${supplier.supply.alipay.account}")
    private String account;

    /**
     * Used as notify_url in the form that is actually posted.
     */
    @Value("${supplier.supply.tawalipay.batchNotifyUrl}")
    private String tawBatchNotifyUrl;

    /**
     * Appended to the sorted parameter string before hashing; it is never sent as a parameter
     * itself.
     */
    @Value("${supplier.supply.alipay.md5Key}")
    private String md5Key;

    @Value("${supplier.supply.alipay.partner}")
    private String partner;

    /**
     * Maximum requests per batch; setBatchCount changes it for the next innerRun.
     */
    private Integer batchCount = 100;

    private static final String INPUT_CHARSET = "utf-8";

    private static final String ACCOUNT_NAME = "Example Trading Corp";

    @Autowired
    private AlipayBatchLogDAO alipayBatchLogDAO;

    @Autowired
    private MessageService messageService;

    /**
     * One thread, so innerRun runs never overlap and only that thread polls the queue.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Unbounded and shared between callers of addAlipayOrder and the scheduler thread.
     */
    private LinkedBlockingQueue<AlipayOfficialRequest> queue = new LinkedBlockingQueue<AlipayOfficialRequest>();

    public Integer getQueueSize(){
        return queue.size();
    }

    /**
     * Snapshot of queued requests keyed by order number; if one order number is queued twice, the
     * later entry in queue order replaces the earlier in the map.
     */
    public Map<String,Object> dumpDetail(){
        Map<String,AlipayOfficialRequest> map = new HashMap<String, AlipayOfficialRequest>();
        for(AlipayOfficialRequest alipayOfficialRequest : queue){
            map.put(alipayOfficialRequest.getOrderNum(),alipayOfficialRequest);
        }
        Map<String,Object> result = new HashMap<String, Object>(1);
        result.put("alipay",map);
        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    /**
     * Starts after 1 s, then waits 10 s from the end of each run to the start of the next; the
     * catch keeps the task scheduled, since an exception escaping run would cancel later
     * executions.
     */
    public void init() {
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    innerRun();
                } catch (Exception e) {
                    log.error("AlipayBatchExecutor scheduleWithFixedDelay error", e);
                }
            }
        }, 1, 10, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        scheduler.shutdown();
    }

   /**
    * Takes at most batchCount requests per run, e.g. 250 queued with batchCount 100 gives batches
    * of 100, 100 and 50 over three runs; poll can return null, hence the check.
    */
   public void innerRun() {
       List<AlipayOfficialRequest> list = new ArrayList<AlipayOfficialRequest>();
       for (int i = 0; i < batchCount && !queue.isEmpty(); i++) {
           AlipayOfficialRequest req = queue.poll();
           if (req != null) {
               list.add(req);
           }
       }
        if(list.isEmpty()){
            return;
        }

        // Created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        AlipayBatchLogDO blog =new AlipayBatchLogDO(true);
        try {
            // The batch number below depends on insert having set the id on blog.
            alipayBatchLogDAO.insert(blog);
        } catch (RuntimeException e) {
            // Without the row there is no batchNo: the polled requests go back on the queue.
            queue.addAll(list);
            throw e;
        }
        // A 14-digit timestamp followed by the row id, so id 57 yields a 16-character batch
        // number.
        String batchNo = f.format(new Date()) + blog.getId();

        List<String> orderNums = new ArrayList<String>();
        for(AlipayOfficialRequest req : list){
            orderNums.add(req.getOrderNum());
        }
        // Built only for the log row; its notify_url differs from the posted one, so its sign
        // differs too.
        String url = generateUrl(batchNo,list);
        String body ="";

        // try-with-resources closes the client even when execute throws.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost post = generatePostRequest(batchNo,list);
            post.setConfig(getTimeoutConfig());
            CloseableHttpResponse response = client.execute(post);
            body = EntityUtils.toString(response.getEntity());
        }catch (Exception e) {
            log.error("scheduler httpclient error", e);
        }finally {
            // The log row is updated whether or not the POST succeeded, and body stays "" on
            // failure. Requests whose POST failed are not put back on the queue, so this row is
            // their only record.
            try {
                AlipayBatchLogDO ablog = new AlipayBatchLogDO(blog.getId());
                ablog.setBatchNo(batchNo);
                ablog.setAllOrderNums(orderNums);
                ablog.setRequestUrl(url);
                ablog.setResponse(body);
                alipayBatchLogDAO.update(ablog);
            } catch (Exception e) {
                log.error("scheduler update log error", e);
            }
        }


   }

    /**
     * 30 seconds each for connecting, leasing a pooled connection and waiting on socket reads;
     * protected so a subclass can change them.
     */
    protected RequestConfig getTimeoutConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(30 * 1000)
                .setConnectionRequestTimeout(30 * 1000)
                .setSocketTimeout(30 * 1000)
                .build();

    }


    /**
     * Returns silently, without queuing, when the unique check for this order number under
     * "alipay" returns false; add on the unbounded queue does not fail for capacity.
     */
    public void addAlipayOrder(AlipayOfficialRequest req) {
        if(!messageService.messageUniqueCheck(req.getOrderNum(),"alipay")){
            return;
        }
        queue.add(req);
        HttpRequestLog.logUrl("[action alipay] [tag request] [bizId " + req.getOrderNum() + "] [url submit in batch queue]");
        return;
    }


    /**
     * detail_data holds one record per request as orderNum^alipay^realname^quantity^memo joined by
     * "|". For example, quantities 5 and 3 give batch_fee "8" and batch_num "2".
     */
    public HttpPost generatePostRequest(String batchNo,List<AlipayOfficialRequest> list){
        //当前时间
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String payDate = format.format(now);

        StringBuffer detailDataStr = new StringBuffer("");
        Integer fee = 0;
        for(AlipayOfficialRequest req : list){
            String no  = req.getOrderNum();
            String alipay = req.getAlipay();
            String realname = req.getRealname();
            String price = req.getQuantity()+"";
            fee += req.getQuantity();
            String memo = req.getMemo();
            detailDataStr.append(no).append("^").append(alipay).append("^").append(realname).append("^").append(price).append("^").append(memo).append("|");
        }
        String detailData = detailDataStr.toString();
        // Drops the separator after the last record; an empty list leaves "".
        if(detailData.endsWith("|")){
            detailData = detailData.substring(0, detailData.length() - 1);
        }

        String batchFee = fee.toString();
        String batchNum = Integer.toString(list.size());
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "batch_trans_notify_no_pwd");
        sParaTemp.put("partner", partner);
        sParaTemp.put("_input_charset", INPUT_CHARSET);
        sParaTemp.put("notify_url", tawBatchNotifyUrl);
        sParaTemp.put("email", account);
        sParaTemp.put("account_name", ACCOUNT_NAME);
        sParaTemp.put("pay_date", payDate);
        sParaTemp.put("batch_no", batchNo);
        sParaTemp.put("batch_fee", batchFee);
        sParaTemp.put("batch_num", batchNum);
        sParaTemp.put("detail_data", detailData);


        // Keys are sorted so the signed string has a fixed order regardless of HashMap iteration.
        List<String> keys = new ArrayList<String>(sParaTemp.keySet());
        Collections.sort(keys);

        StringBuffer stringBf = new StringBuffer("");
        for (String s : keys) {
            // No "&" before the first pair.
            if (stringBf.toString().length() == 0) {
                stringBf.append(s).append("=").append(sParaTemp.get(s));
            } else {
                stringBf.append("&").append(s).append("=").append(sParaTemp.get(s));
            }
        }


        // The key is appended with no separator; sign and sign_type are added afterwards, so they
        // are outside the signature.
        stringBf.append(md5Key);
        String string = stringBf.toString();
        String sign = "";
        try {
            sign = toHexValue(encryptMD5(string.getBytes(Charset.forName(INPUT_CHARSET))));
        } catch (Exception e) {
            log.error("toHexValue", e);
        }

        sParaTemp.put("sign", sign);
        sParaTemp.put("sign_type", "MD5");
        // Entries with null values are left out of the form.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(sParaTemp.size());
        for (Map.Entry<String,String> entry : sParaTemp.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                pairs.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }
        String url = requestUrl;
        if (!url.endsWith("?")) {
            url = url + "?";
        }
        // The charset goes in the query string as well as in the body.
        HttpPost post = new HttpPost(url + "_input_charset="+INPUT_CHARSET);
        post.setEntity(new UrlEncodedFormEntity(pairs,  Charset.forName(INPUT_CHARSET)));
        post.addHeader("Content-Type", "application/x-www-form-urlencoded; text/html; charset="+INPUT_CHARSET);
        return post;
    }




    /**
     * Same parameters and signing as generatePostRequest, except notify_url is batchNotifyUrl;
     * returns a GET-style URL for logging.
     */
    public String generateUrl(String batchNo,List<AlipayOfficialRequest> list){
        //当前时间
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String payDate = format.format(now);

        StringBuffer detailBf = new StringBuffer("");
        Integer fee = 0;
        for(AlipayOfficialRequest req : list){
            String no  = req.getOrderNum();
            String alipay = req.getAlipay();
            String realname = req.getRealname();
            String price = req.getQuantity()+"";
            fee += req.getQuantity();
            String memo = req.getMemo();
            detailBf.append(no).append("^").append(alipay).append("^").append(realname).append("^").append(price).append("^").append(memo).append("|");
        }
        String detailData = detailBf.toString();
        if(detailData.endsWith("|")){
            detailData = detailData.substring(0, detailData.length() - 1);
        }

        String batchFee = fee.toString();
        String batchNum = Integer.toString(list.size());
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "batch_trans_notify_no_pwd");
        sParaTemp.put("partner", partner);
        sParaTemp.put("_input_charset", INPUT_CHARSET);
        sParaTemp.put("notify_url", batchNotifyUrl);
        sParaTemp.put("email", account);
        sParaTemp.put("account_name", ACCOUNT_NAME);
        sParaTemp.put("pay_date", payDate);
        sParaTemp.put("batch_no", batchNo);
        sParaTemp.put("batch_fee", batchFee);
        sParaTemp.put("batch_num", batchNum);
        sParaTemp.put("detail_data", detailData);



        List<String> keys = new ArrayList<String>(sParaTemp.keySet());
        Collections.sort(keys);

        StringBuffer string = new StringBuffer();
        for (String s : keys) {
            if (string.length() == 0) {
                string.append(s).append("=").append(sParaTemp.get(s));
            } else {
                string.append("&").append(s).append("=").append(sParaTemp.get(s));
            }
        }


        string.append(md5Key);

        String sign = "";
        try {
            sign = toHexValue(encryptMD5(string.toString().getBytes(Charset.forName(INPUT_CHARSET))));
        } catch (Exception e) {
            log.error("encryptMD5", e);
        }

        sParaTemp.put("sign", sign);
        sParaTemp.put("sign_type", "MD5");

        return assembleUrl(requestUrl, sParaTemp);
    }

    /**
     * Appends "?" and leaves a trailing "&"; null or empty values are written raw, with null as
     * "null", and others are URL-encoded in UTF-8. Pair order follows the map's iteration, not the
     * sorted order.
     */
    public static String assembleUrl(String url, Map<String,String> params) {
        StringBuffer str = new StringBuffer(url);
        str.append("?");
        for (Map.Entry<String,String> entry : params.entrySet()) {
            try {
                if (entry.getValue() == null || entry.getValue().length() == 0) {
                    str.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                } else {
                    str.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), INPUT_CHARSET)).append("&");
                }
            } catch (UnsupportedEncodingException e) {
                log.error("assembleUrl", e);
            }
        }
        return str.toString();
    }

    /**
     * Two lowercase hex digits per byte: 0x0a becomes "0a" through the padding, and -1 masks to
     * 255, giving "ff"; null gives "".
     */
    private static String toHexValue(byte[] messageDigest) {
        if (messageDigest == null) {
            return "";
        }

        StringBuffer hexValue = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            int val = ((int) aMessageDigest) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * Returns the 16-byte digest, or logs and throws CodeException E9999999 when MD5 is
     * unavailable.
     */
    private static byte[] encryptMD5(byte[] data) throws CodeException {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            log.error("encryptMD5", e);
        }
        throw new CodeException(ErrorCode.E9999999);
    }

    /**
     * This and the following setters replace the values injected from properties.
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

    public void setBatchCount(Integer batchCount) {
        this.batchCount = batchCount;
    }
}
