/*
 * Outer wrapper holding one ZhijiAddCreditsReqBody; body has no JSONField, so fastjson names it
 * body.
 */
package cn.com.talrevex.domain;

public class ZhijiAddCreditsRequest {


    private ZhijiAddCreditsReqBody body;

    public ZhijiAddCreditsReqBody getBody() {
        return body;
    }

    public void setBody(ZhijiAddCreditsReqBody zhijiAddCreditsReqBody) {
        this.body = zhijiAddCreditsReqBody;
    }
}
