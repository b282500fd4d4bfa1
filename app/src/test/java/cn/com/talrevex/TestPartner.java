package cn.com.talrevex;

import cn.com.talrevex.stub.partner.PartnerServer;
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * The stand-in partner server for the tests, at the port of the partner.url setting (system property, else
 * the default of application.properties): started in this JVM unless one already answers there.
 */
public final class TestPartner {

    public static final String URL = System.getProperty("partner.url", "http://127.0.0.1:18080");

    private TestPartner() {
    }

    public static synchronized void ensureStarted() {
        try {
            call("GET");
        } catch (IOException notUp) {
            try {
                PartnerServer.start(URI.create(URL).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The requests that reached the partner so far. */
    public static List<PartnerServer.Request> requests() throws IOException {
        return JSON.parseArray(call("GET"), PartnerServer.Request.class);
    }

    public static void clear() throws IOException {
        call("DELETE");
    }

    private static String call(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/_requests").openConnection();
        connection.setRequestMethod(method);
        try {
            return new String(connection.getInputStream().readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
