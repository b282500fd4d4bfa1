/*
 * Spring service that fills in four ApiStrategy hooks, each of which only writes an info log line
 * and returns null, so no HTTP request or parsed reply is produced. All other hooks keep the
 * interface defaults, which also return null, except that isCustomCrecord is false and
 * getCrecordResponse passes its input through.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/*
* 示例策略，只记录日志，不生成请求
* */
@Service
public class DemoApiStrategy implements ApiStrategy {

    private static final Logger log = LoggerFactory.getLogger(DemoApiStrategy.class);

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message){
        // The log line is the only effect; null tells the caller there is no request.
        log.info("云杉金融扣积分开始");
       return null;
    }

    @Override
    public String parseCreditsRsp(String rspContent,Boolean addCredits, Map<String, String> authParams) {
        log.info("云杉金融扣积分响应开始");
        return null;
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message){
        log.info("云杉金融加积分开始");
        return null;
    }

    @Override
    public HttpRequestBase getRequestNotify(String url, NotifyQueueDO queue){
        log.info("云杉金融获取兑换结果通知");
        return null;
    }

}
