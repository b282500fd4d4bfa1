package cn.com.talrevex.service.impl;

import cn.com.talrevex.service.TalrevexVirtualSupplier;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 直充虚拟商品消息处理：按供应商类型代码把请求交给对应的供应商
 */
@Service
public class TalrevexVirtualConsumeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TalrevexVirtualConsumeManager.class);

    @Autowired
    private List<TalrevexVirtualSupplier> suppliers;

    private final Map<String, TalrevexVirtualSupplier> supplierMap = new HashMap<>();

    @PostConstruct
    public void init() {
        for (TalrevexVirtualSupplier supplier : suppliers) {
            supplierMap.put(supplier.getVirtualTypeCode(), supplier);
        }
    }

    /**
     * The message is the JSON of a SupplierRequestDto whose supplierName is the supplier's type
     * code. A message for an unknown supplier is logged and dropped; the supplier publishes the
     * outcome itself.
     */
    public void handleMqMessage(String message) {
        SupplierRequestDto request = JSONObject.parseObject(message, SupplierRequestDto.class);
        TalrevexVirtualSupplier supplier = request == null ? null : supplierMap.get(request.getSupplierName());
        if (supplier == null) {
            LOGGER.warn("直充虚拟商品供应商不存在, message:{}", message);
            return;
        }
        supplier.submit(request);
    }
}
