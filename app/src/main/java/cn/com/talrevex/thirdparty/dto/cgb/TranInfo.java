/*
 * Holds an issuer string and an int num; num is primitive, so an unset value reads 0, not null.
 */
package cn.com.talrevex.thirdparty.dto.cgb;

import java.io.Serializable;

/**
 * 广发银行报文交易信息
 */
public class TranInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String issuer;
    private int num;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
