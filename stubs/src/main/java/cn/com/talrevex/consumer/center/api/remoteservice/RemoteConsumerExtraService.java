// Stand-in for the consumer center's RemoteConsumerExtraService (another service's RPC API, not served by
// any registry). RemoteConsumerExtraServiceImpl beside it is the working stand-in the program injects.
package cn.com.talrevex.consumer.center.api.remoteservice;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

public interface RemoteConsumerExtraService {

    /**
     * The extra data saved for the consumer; a successful result holds null when there is none.
     */
    DubboResult<ConsumerExtraDto> findByConsumerId(Long consumerId);
}
