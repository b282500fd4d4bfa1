// Shared with the order center's DTOs (CreditsMessage, CreditsCallbackMessage implement it), so it stands
// with them among the outside classes; the program's credits log extractors take it.
package cn.com.talrevex.api.bo.credits;

/**
 * 积分请求结果的公共类型，与 CreditsRequest 成对交给积分日志解析器
 */
public interface CreditsResponse {
}
