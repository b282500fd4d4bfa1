package cn.com.talrevex.dto.hsbc.common;

/**
 * Common supertype of the bank's reply bodies; no common field is read.
 */
public class BaseRespDto {
}
