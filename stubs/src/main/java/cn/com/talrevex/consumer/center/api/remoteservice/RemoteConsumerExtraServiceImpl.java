// Stand-in for the consumer center service behind RemoteConsumerExtraService (another service, reached over
// RPC in production): a bean that reads each consumer's extra data from the table consumer_center.consumer_extra
// (consumer_id, json) of the shipped schema SQL, where a run puts it (see README).
package cn.com.talrevex.consumer.center.api.remoteservice;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("remoteConsumerExtraService")
public class RemoteConsumerExtraServiceImpl implements RemoteConsumerExtraService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public DubboResult<ConsumerExtraDto> findByConsumerId(Long consumerId) {
        if (consumerId == null) {
            return DubboResult.failResult("consumerId is null");
        }
        return DubboResult.successResult(jdbcTemplate.query("SELECT consumer_id, json FROM consumer_center.consumer_extra WHERE consumer_id = ?",
                rows -> {
                    if (!rows.next()) {
                        return null;
                    }
                    ConsumerExtraDto dto = new ConsumerExtraDto();
                    dto.setConsumerId(rows.getLong("consumer_id"));
                    dto.setJson(rows.getString("json"));
                    return dto;
                }, consumerId));
    }
}
