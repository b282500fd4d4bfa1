package cn.com.talrevex.dto.sn;

/**
 * 签到加积分
 */
public class SignAddCreditsParam extends CommonParam {
}
