package net.garrario.android.http;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * GETを送る簡単なHTTPクライアント。
 */
public class SimpleHttpClient {

    /** HTTPクライアント。 */
    private final HttpClient client;

    private SimpleHttpClient(final HttpClient client) {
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
        return new HttpTextReader(client.execute(new HttpGet(url)));
    }
}
