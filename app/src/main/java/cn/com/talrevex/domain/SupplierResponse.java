package cn.com.talrevex.domain;

import cn.com.talrevex.thirdparty.dto.SupplierResponseDto;

/**
 * Result of a supplier order, published as JSON to the order's callback topic: the same message as
 * SupplierResponseDto.
 */
public class SupplierResponse extends SupplierResponseDto {
    private static final long serialVersionUID = 1L;
}
