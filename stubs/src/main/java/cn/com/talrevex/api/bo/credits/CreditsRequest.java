// Shared with the order center's DTOs (CreditsMessage, CreditsCallbackMessage implement it), so it stands
// with them among the outside classes; the program's credits log extractors take it.
package cn.com.talrevex.api.bo.credits;

/**
 * 积分请求（扣积分、加积分）的公共类型，积分日志解析器按具体类型分别处理
 */
public interface CreditsRequest {
}
