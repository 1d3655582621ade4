package net.garrario.android.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * GETを送る簡単なHTTPクライアント。
 */
public class SimpleHttpClient {

    /** HTTPクライアント。 */
    private final CloseableHttpClient client;

    private SimpleHttpClient(final CloseableHttpClient client) {
        this.client = client;
    }

    /**
     * The JVM's standard proxy settings (http.proxyHost, http.proxyPort) are honoured.
     * @param userAgent User-Agentヘッダーの値
     */
    public static SimpleHttpClient create(final String userAgent) {
        return new SimpleHttpClient(HttpClientBuilder.create().useSystemProperties().setUserAgent(userAgent).build());
    }

    /**
     * @param url URL
     * @return レスポンスのリーダー
     */
    public HttpTextReader get(final String url) throws IOException {
        final CloseableHttpResponse response = client.execute(new HttpGet(url));
        // The body is read here, so the connection goes back to the pool whether or not the
        // caller reads it.
        try {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } finally {
            response.close();
        }
        return new HttpTextReader(response);
    }
}
