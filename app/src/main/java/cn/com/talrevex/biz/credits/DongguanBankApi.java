package cn.com.talrevex.biz.credits;

import org.springframework.stereotype.Service;

/**
 * 东莞银行。通知连接池（NotifyHttpClientPool）注入了它，但没有调用任何成员，这里只提供该bean
 */
@Service
public class DongguanBankApi {
}
