package cn.com.talrevex.thirdparty.api.cmb;

import cn.com.talrevex.boot.exception.BizException;

/**
 * 招行前置机（RPC）
 */
public interface RemoteCmbMachineService {

    /**
     * 向前置机 ipPort 发送报文 data，返回其应答
     */
    String sendCmbMachineRequest(String ipPort, String data) throws BizException;
}
