/*
 * Sends a credit subtraction or addition request asynchronously over HTTP and reports the outcome
 * as JSON on a Kafka topic. Both public methods call submit and differ only in the isAddCredits
 * flag, which appears only in the log lines. submit builds the request, logs it and hands it to
 * HttpClientService with a callback. Each callback outcome fills a HttpResponseMessageDto, and
 * finallyBlock stamps it with the request's identifiers, publishes it and logs the response.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.crecord.service.HttpRetryRulesService;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.http.HttpClientService;
import cn.com.talrevex.message.KafkaClient;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpResponseMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CreditsServiceImpl implements CreditsService {

    private static final Logger LOG = LoggerFactory.getLogger(CreditsServiceImpl.class);
	
    @Value("${addCredits.retry}")
    private Boolean addCreditsRetry;
    
    @Autowired
    private KafkaClient kafkaClient;

    @Autowired
    private HttpMessageDAO httpMessageDAO;

    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
	
	@Override
	public void subCredits(HttpRequestMessageDto requet, String callbackTopic) {
		submit(requet, callbackTopic, false);
	}

	@Override
	public void addCredits(final HttpRequestMessageDto requet, final String callbackTopic) {
		submit(requet, callbackTopic, true);
	}

    private void submit(final HttpRequestMessageDto request, final String topic, final boolean isAddCredits) {
        final HttpRequestBase http;
        // The comparison is case-sensitive and null-safe, so "POST", null or any other type falls
        // back to a plain GET that carries no params.
        if ("post".equals(request.getHttpType())) {
        	http = AssembleTool.assembleRequest(request.getHttpUrl(), request.getHttpParams());
        } else {
        	http = new HttpGet(request.getHttpUrl());
        }
        HttpRequestLog.logUrl("[action credits]"
        		+ " [tag request]"
        		+ " [bizId "+request.getBizId()+"]"
        		+ " [type "+request.getBizType()+"]"
        		+ " [add " + isAddCredits +"]"
        		+ " [url " + request.getHttpUrl() +"]");
    	// getAppId() must not be null because toString is called on it; submit returns without
    	// waiting, and the outcome is reported only through this callback.
    	HttpClientService.get().submit(request.getAppId().toString(), http, new FutureCallback<HttpResponse>() {
			
			@Override
			public void completed(HttpResponse response) {
				HttpResponseMessageDto resp = new HttpResponseMessageDto();
				try {
					resp.setCallbackType("completed");
					// If reading the entity throws, the catch's return still runs the finally, so
					// a "completed" message is sent with a null body.
					String body = EntityUtils.toString(response.getEntity());
					resp.setBody(subBody(body));
				} catch (Exception e) {
					LOG.error("toDeveloper completed", e);
					return ;
				} finally {
					finallyBlock(request, resp, topic, isAddCredits);
				}
			}
			
			@Override
			public void failed(Exception ex) {
				LOG.error("toDeveloper failed bizId:" + request.getBizId() + " bizType:" + request.getBizType(), ex);
				HttpResponseMessageDto resp = new HttpResponseMessageDto();
				try {
					// The failure is summarised as exception class name plus message, for example
					// "java.net.SocketTimeoutException:Read timed out".
					resp.setCallbackType("failed");
					resp.setErrorMessage(ex.getClass().getName() + ":" + ex.getMessage());
				} catch (Exception e) {
					LOG.error("toDeveloper failed", e);
					return ;
				} finally {
					finallyBlock(request, resp, topic, isAddCredits);
				}
			}
			
			@Override
			public void cancelled() {
				HttpResponseMessageDto resp = new HttpResponseMessageDto();
				try {
					// A cancelled request is reported with the same "failed" type as a failure,
					// told apart only by the fixed error message.
					resp.setCallbackType("failed");
					resp.setErrorMessage("http cancelled");
				} catch (Exception e) {
					LOG.error("toDeveloper cancelled", e);
					return ;
				} finally {
					finallyBlock(request, resp, topic, isAddCredits);
				}
			}
		});
	}
    
    /**
     * Caps the body at 2000 characters, the same rule as HttpRequestLog.subBody: a 2500-character
     * body keeps characters 0 to 1999, while null, blank or shorter bodies are returned unchanged.
     */
    private String subBody(String parm) {
    	String body = parm;
        if (StringUtils.isNotBlank(body) && body.length() > 2000) {
        	body = body.substring(0, 2000);
        }
        return body;
    }

	/**
	 * Copies bizId, bizType and extendParams from the request so consumers can match the reply to
	 * it; serialisation or Kafka errors are logged and swallowed, and the response log line is
	 * written either way.
	 */
	private void finallyBlock(HttpRequestMessageDto req, HttpResponseMessageDto resp, String topic, boolean isAddCredits) {
		try {
			resp.setBizId(req.getBizId());
			resp.setBizType(req.getBizType());
			resp.setExtendParams(req.getExtendParams());
			kafkaClient.sendMsg(topic, JsonTool.objectToJson(resp));
		} catch (Exception e) {
			LOG.error("credits callback: bizId:"+req.getBizId()+" bizType:"+req.getBizType(), e);
		} finally {
			HttpRequestLog.logUrl("[action credits]"
					+ " [tag response]"
					+ " [bizId "+req.getBizId()+"]"
					+ " [type "+req.getBizType()+"]"
					+ " [add " + isAddCredits +"]"
					+ " [callback " + resp.getCallbackType() +"]"
					+ " [body " + resp.getBody() +"]"
					);
		}
	}
}
