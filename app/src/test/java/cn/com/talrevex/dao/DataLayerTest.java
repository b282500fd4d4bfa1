package cn.com.talrevex.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.service.MessageService;

/** The stored rows the push and credits jobs retry from, and the message de-duplication they rest on. */
@SpringBootTest
class DataLayerTest {

    @Autowired
    private HttpMessageDAO httpMessageDAO;
    @Autowired
    private MessageService messageService;

    @Test
    void retryRowsComeDueMoveOnAndGo() {
        String bizType = "dataTest" + System.nanoTime();
        HttpMessageDO due = message(bizType, 0);
        HttpMessageDO later = message(bizType, 600);

        assertEquals(List.of(due.getId()), ids(httpMessageDAO.findNeedRetry(bizType, 10)));
        assertEquals(0, httpMessageDAO.findNeedRetry(bizType, 10).get(0).getNumber());

        assertEquals(1, httpMessageDAO.updateNextTime(due.getId(), 600));
        assertEquals(1, httpMessageDAO.find(due.getId()).getNumber());
        assertTrue(httpMessageDAO.findNeedRetry(bizType, 10).isEmpty());

        httpMessageDAO.delete(due.getId());
        httpMessageDAO.delete(later.getId());
        assertNull(httpMessageDAO.find(due.getId()));
        assertNull(httpMessageDAO.find(later.getId()));
    }

    @Test
    void aMessageIsTakenOncePerBizIdAndType() {
        String bizId = "data" + System.nanoTime();
        assertTrue(messageService.messageUniqueCheck(bizId, "dataTest"));
        assertFalse(messageService.messageUniqueCheck(bizId, "dataTest"));
        assertTrue(messageService.messageUniqueCheck(bizId, "dataTest2"));
    }

    private HttpMessageDO message(String bizType, int offset) {
        HttpMessageDO m = new HttpMessageDO();
        m.setAppId(100L);
        m.setBizType(bizType);
        m.setBizParams("{\"uid\":\"1\"}");
        m.setNumber(0);
        m.setOffset(offset);
        httpMessageDAO.insert(m);
        assertNotNull(m.getId());
        return m;
    }

    private static List<Long> ids(List<HttpMessageDO> rows) {
        return rows.stream().map(HttpMessageDO::getId).collect(Collectors.toList());
    }
}
