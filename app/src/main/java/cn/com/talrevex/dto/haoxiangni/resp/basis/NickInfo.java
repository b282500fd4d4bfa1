package cn.com.talrevex.dto.haoxiangni.resp.basis;

/**
 * A customer's nick on one platform; the pair identifies the customer in point and coupon calls.
 */
public class NickInfo {

    /**
     * 昵称
     */
    private String nick;

    /**
     * 平台
     */
    private Integer platform;

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }
}
