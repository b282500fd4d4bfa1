// Stand-in for the consumer center service behind RemoteConsumerExtraService (another service, reached over
// RPC in production): a bean that keeps each consumer's extra data in memory, in this process, and returns
// what was saved for it.
package cn.com.talrevex.consumer.center.api.remoteservice;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service("remoteConsumerExtraService")
public class RemoteConsumerExtraServiceImpl implements RemoteConsumerExtraService {

    private final Map<Long, ConsumerExtraDto> extras = new ConcurrentHashMap<>();

    @Override
    public DubboResult<ConsumerExtraDto> findByConsumerId(Long consumerId) {
        if (consumerId == null) {
            return DubboResult.failResult("consumerId is null");
        }
        return DubboResult.successResult(extras.get(consumerId));
    }

    /**
     * Saves (or replaces) the extra data of dto.getConsumerId().
     */
    public DubboResult<Boolean> save(ConsumerExtraDto dto) {
        if (dto == null || dto.getConsumerId() == null) {
            return DubboResult.failResult("consumerId is null");
        }
        extras.put(dto.getConsumerId(), dto);
        return DubboResult.successResult(Boolean.TRUE);
    }
}
