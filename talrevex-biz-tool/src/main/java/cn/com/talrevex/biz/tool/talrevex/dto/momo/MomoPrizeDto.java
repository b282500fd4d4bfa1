package cn.com.talrevex.biz.tool.talrevex.dto.momo;

import java.io.Serializable;

/**
 * A prize a momo consumer won (the element of MomoConsumerDto.winPrizeList).
 */
public class MomoPrizeDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
