/*
 * Carries one string, tranChannel, through a plain getter and setter; it is null until set.
 */
package cn.com.talrevex.thirdparty.dto.cgb;

import java.io.Serializable;

/**
 * 广发银行报文终端信息
 */
public class TermInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tranChannel;

    public String getTranChannel() {
        return tranChannel;
    }

    public void setTranChannel(String tranChannel) {
        this.tranChannel = tranChannel;
    }
}
