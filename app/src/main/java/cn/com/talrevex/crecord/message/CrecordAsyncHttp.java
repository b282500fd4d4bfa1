/*
 * Pushes consumer record messages to a developer app's record notify URL through a pooled
 * asynchronous HTTP client and tracks each push as a retry row. The string entry parses the JSON
 * message, looks up the app and inserts a retry row before sending. The second entry builds the
 * request, either from CustomService or as a signed GET, and submitReq sends it. Every callback
 * (completed, failed, cancelled) fills a response DTO and hands it to httpRequestComleted. On a
 * worker thread, httpRequestComleted deletes the row on an "ok" reply or at the retry limit, and
 * otherwise reschedules it.
 */
package cn.com.talrevex.crecord.message;

import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.service.ThreadPoolService;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpResponseMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpRequestLog;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrecordAsyncHttp {
	
	private static Logger logger= LoggerFactory.getLogger(CrecordAsyncHttp.class);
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
	private CustomService customService;

	/**
	 * 将消息推给开发者
	 * @param message
	 */
	public void asyncSubmit(String message){
		HttpRequestMessageDto dto=JSONObject.parseObject(message, HttpRequestMessageDto.class);
		// A missing app or an empty notify URL ends processing with only a warning, so no retry
		// row is stored and nothing is sent.
		AppDO app=appDAO.findAppSimple(dto.getAppId());
		if(app==null||StringUtils.isEmpty(app.getRecordNotifyUrl())){
			logger.warn("appId:{} recordNotifyUrl: is empty",dto.getAppId());
			return ;
		}
		HttpMessageDO hmd=new HttpMessageDO();
		hmd.setAppId(dto.getAppId());
		hmd.setBizType(dto.getBizType());
		hmd.setBizParams(JSONObject.toJSONString(dto.getHttpParams()));
		// The count starts at 0 and the next offset is computed from that count. The row is
		// inserted before sending because the callbacks later delete or reschedule it through
		// db.getId().
		hmd.setNumber(0);
		hmd.setOffset(httpRetryRulesService.getNextSecond(hmd));
        //失败重试
        httpMessageDAO.insert(hmd);
		asyncSubmit(hmd, dto, app);
	}

	/**
	 * 将消息推给开发者
	 * @param db  失败重试参数
	 * @param msg  请求参数
	 * @param app   开发者信息
	 */
	public void asyncSubmit(final HttpMessageDO db, final HttpRequestMessageDto msg,final AppDO app){
        // A null app returns without sending and leaves any existing retry row untouched.
        if(app==null){
            return;
        }
        // CustomService may supply an app-specific request, and a null result falls back to
        // building a signed GET from the message parameters.
        HttpRequestBase http=customService.getCrecordHttpRequest(msg,app);
        String url;
        if(http==null){
            Map<String,String> map=msg.getHttpParams();
            // Missing or empty parameters end the push here, with nothing sent and the retry row
            // left as it is.
            if(MapUtils.isEmpty(map)){
                return;
            }
            //签名
            map.put("appKey", app.getAppKey());
            map.put("appSecret",appDAO.getAppSecret(app));
            map.put("sign", SignTool.sign(map));
            map.remove("appSecret");
            //组装url
            if(StringUtils.isEmpty(app.getRecordNotifyUrl())){
            	return;
            }
            url=AssembleTool.assembleUrl(app.getRecordNotifyUrl(),map);
            http=new HttpGet(url.trim());
            HttpRequestLog.logUrl("[action crecord] [tag get request] [url "+url+"]");
         }else{
        	 // For a supplied request the URL is only read back from its URI, for logging and the
        	 // response DTO.
        	 url=http.getURI().toString();
         }
        submitReq(msg, http, db, url);
    }
	

	
	private void submitReq(final HttpRequestMessageDto msg,final HttpRequestBase http,final HttpMessageDO db,final String url){
		notifyHttpClientPool.submit(msg.getAppId(), http, new FutureCallback<HttpResponse>(){
            @Override
            public void completed(HttpResponse response){
            	HttpResponseMessageDto resp=new HttpResponseMessageDto();
            	try{
            		resp.setCallbackType("completed");
            		resp.setHttpUrl(url);
            		String body=null;
            		// The body is gunzipped only when the Content-Encoding header's text contains
            		// "gzip", and is otherwise read as plain text.
            		Header header=response.getEntity().getContentEncoding(); 
            		if(header!=null&&header.toString().contains("gzip")){
            			body= EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
            		}else{
            			body=EntityUtils.toString(response.getEntity());
            		}
            		if(StringUtils.isNotEmpty(body)){
            			// Success is a body of "ok", ignoring case, as in the retry decision below.
            			if("ok".equals(body.toLowerCase())){
            				resp.setSuccess(true);
            			}
            		}
            		resp.setBody(HttpRequestLog.subBody(body));
                	resp.setBizId(msg.getBizId());
                	resp.setBizType(msg.getBizType());
            	}catch(Exception e){
            		// Any error while reading the body marks the push failed, and the finally
            		// block still reports it, so the retry row is always settled.
            		resp.setSuccess(false);
                	resp.setErrorMessage("请求失败:completed:"+e.getMessage());
                	logger.error("completed param: {}",getCrecordParam(msg),e);
            	}finally{
            		httpRequestComleted(db, msg, resp);
            	}
            }
            @Override
            public void failed(Exception ex){
            	// getErrorMsg logs the cause's message when there is one, rather than the
            	// wrapper's.
            	logger.warn("crecord failed param: {}, errMsg: {}",getCrecordParam(msg),getErrorMsg(ex),ex);
            	HttpResponseMessageDto resp=new HttpResponseMessageDto();
            	resp.setCallbackType("failed");
            	resp.setHttpUrl(url);
            	resp.setBizId(msg.getBizId());
            	resp.setBizType(msg.getBizType());
            	resp.setSuccess(false);
            	resp.setErrorMessage("请求失败:failed:"+ex.getMessage());
            	httpRequestComleted(db, msg, resp);
            }
            @Override
            public void cancelled(){
            	logger.warn("crecord failed param:"+getCrecordParam(msg));
            	HttpResponseMessageDto resp=new HttpResponseMessageDto();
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
	
	private String getErrorMsg(Exception ex){
		// For example, a wrapper exception whose cause says "Connection refused" yields
		// "Connection refused", and an exception without a cause yields its own message.
		String errMsg=ex.getMessage();
		if(ex.getCause()!=null){
			errMsg=ex.getCause().getMessage();
		}
		return errMsg;
	}
	
	private String getCrecordParam(HttpRequestMessageDto msg){
		// Absent parameters log as the literal text "null" rather than failing.
		return msg.getHttpParams()!=null?JSONObject.toJSONString(msg.getHttpParams()):"null";		
	}
	
	private String getCrecordId(HttpRequestMessageDto msg){
		// This gives "" when the parameters are missing or empty, and null when they exist but
		// lack recordId.
		Map<String,String> map=msg.getHttpParams();
		if(MapUtils.isEmpty(map)){
			return "";
		}
		return map.get("recordId");
		
	}
	
	private void httpRequestComleted(final HttpMessageDO db,final HttpRequestMessageDto requestMessageDto,final HttpResponseMessageDto resp){
    	HttpRequestLog.logUrl("[action crecord Response][callback "+resp.getCallbackType()+"] [body "+resp.getBody()+"][recordId "+getCrecordId(requestMessageDto)+"]");
    	// The retry bookkeeping runs on threadPoolService instead of the HTTP client's callback
    	// thread.
    	threadPoolService.submit(new Runnable(){
			@Override
			public void run() {
				try{
	    			// Success requires both a completed callback and a body equal to "ok" ignoring
	    			// case. For example, a body of "OK" deletes the row. A body of "fail" with
	    			// number 0 and a retry limit of 3 reschedules the row, and once number reaches
	    			// the limit the row is deleted and retries stop.
	    			if(!"completed".equals(resp.getCallbackType())||!"ok".equalsIgnoreCase(resp.getBody())){
	    				if(db.getNumber()>=httpRetryRulesService.getRetryNumber(db)){
	    					httpMessageDAO.delete(db.getId());
	    				}else{
	    					httpMessageDAO.updateNextTime(db.getId(), httpRetryRulesService.getNextSecond(db));
	    				}
	    			}else{
	    				httpMessageDAO.delete(db.getId());
	    			}
	    		}catch(Exception e){
	    			// A database error here is only logged, and the row keeps whatever state it
	    			// had.
	    			logger.error("httpRequestComleted",e);
	    		}
			}    		
    	});
    }
	
	
}
