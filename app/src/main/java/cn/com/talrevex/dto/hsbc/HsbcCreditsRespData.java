package cn.com.talrevex.dto.hsbc;

import cn.com.talrevex.dto.hsbc.common.HsbcRespData;

/**
 * The "data" part of the deprecated credits reply: the same encrypted envelope as HsbcRespData.
 */
@Deprecated
public class HsbcCreditsRespData extends HsbcRespData {
}
