/*
 * Sends a raw string body by HTTP POST to a front-end machine addressed only by host and port, and
 * returns the reply body as one string. A blank address yields null. URL and I/O failures are
 * rethrown as BizException, and any connection that was opened is disconnected in the finally
 * block.
 */
package cn.com.talrevex.remoteimpl.cmb;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.thirdparty.api.cmb.RemoteCmbMachineService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteCmbMachineServiceImpl implements RemoteCmbMachineService {

    private static Logger logger = LoggerFactory.getLogger(RemoteCmbMachineServiceImpl.class);

    @Override
    public String sendCmbMachineRequest(String ipPort,String data) throws BizException {
        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();
        // This check runs before any connection object exists, so the early null return needs no
        // cleanup.
        if (StringUtils.isBlank(ipPort)) {
            logger.info("前置机ip端口不可为空");
            return null;
        }
        try {
            String machineUrl = "http://" + ipPort;
            URL url = new URL(machineUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Connect and read each give up after 3000 ms. The resulting timeout exception is an
            // IOException, so it surfaces as the second BizException below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            try (OutputStream os = conn.getOutputStream()) {
                // The body is encoded as UTF-8, while the reply below is decoded with the platform
                // default charset. A null data argument throws here, and neither catch clause
                // handles that exception.
                os.write(data.getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators, so a reply of "a\nb" comes back as "ab".
                    result.append(line);
                }
            }
        } catch (MalformedURLException e) {
            throw new BizException("连接配置异常"+e.getMessage());
        } catch (IOException e) {
            throw new BizException("流配置异常"+e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result.toString();
    }



}
