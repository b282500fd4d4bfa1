package cn.com.talrevex.tool.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.com.talrevex.dto.sn.SnbRequestParam;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** The refresh of the context ran the SNB set-up, which loaded the bank certificate it ships with. */
@SpringBootTest
class ApplicationStartupTest {

    @Test
    void setUpRanOnRefreshAndLoadedTheBankCertificate() {
        // No profile is active: the prd names, without a suffix.
        assertEquals("/selfKey/MerPriKey.pfx", SnbSignUtil.keyMetadata.getFile());
        assertEquals("<APP_CODE>", SnbRequestParam.getAppCode());
        assertNotNull(SnbUtil.snbPublicKey);
        // The loaded key serves the request path: the random key is RSA-encrypted with it (2048 bits, hex).
        assertEquals(512, SnbUtil.encyptRandomNum(SnbUtil.genRandomNum()).length());
    }
}
