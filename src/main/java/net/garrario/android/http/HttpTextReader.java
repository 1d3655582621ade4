/*
 * Wraps an Apache HttpResponse to expose its status code, its Content-Type header and its body as
 * text. readText takes the charset named in Content-Type, falls back to the caller's default, and
 * reads the body line by line. getContentType stores the header value in a field after the first
 * successful lookup, and getCharset parses that value. readUtf8 is readText with UTF-8 as the
 * fallback.
 */
package net.garrario.android.http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * テキストの読み込み。
 */
public class HttpTextReader {

    /** Content-Typeヘッダーに含まれるMIME-Typeを取得するための正規表現。 */
    private static final Pattern MIME_PATTERN = Pattern.compile("^\\s*([^;\\s]+);");
    /** Content-Typeヘッダーに含まれる文字エンコーディングを取得するための正規表現。 */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset\\s*=\\s*([A-Za-z_0-9\\-]+)");
    /** システムの改行文字。 */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** HTTPレスポンス。 */
    private final HttpResponse response;
    /** Content-Typeヘッダの値。 */
    private String contentType = null;

    /**
     * コンストラクタ。
     * @param response HTTPレスポンス
     */
    public HttpTextReader(final HttpResponse response) {
        this.response = response;
    }

    /**
     * @return HTTPステータス。
     */
    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Returns null when the response has no entity. Every line, the last one included, is
     * re-terminated with the system line separator, so "a\r\nb" becomes "a" + separator + "b" +
     * separator. The stream is closed even when decoding fails.
     */
    public String readText(final String defaultEncoding) throws IOException {
        final InputStream is = getContent();
        if (is != null) {
            try {
                String encoding = defaultEncoding;
                final String charset = getCharset();
                // A charset from the header always wins, e.g. "text/html; charset=Shift_JIS"
                // decodes as Shift_JIS whatever default was passed.
                if (!TextUtils.isEmpty(charset)) {
                    encoding = charset;
                }

                final BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line).append(LINE_SEPARATOR);
                }
                return sb.toString();
            } finally {
                is.close();
            }
        } else {
            return null;
        }
    }

    public String getContentType() {
        // Only a non-null header value is cached; without an entity or header, each call looks
        // again and returns null.
        if (contentType == null) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final Header contentTypeHeader = entity.getContentType();
                if (contentTypeHeader != null) {
                    contentType = contentTypeHeader.getValue();
                }
            }
        }
        return contentType;
    }

    /**
     * Example: "application/json; charset = utf-8" yields "utf-8"; the match on "charset" is
     * case-sensitive, and null is returned when there is no header or no match.
     */
    public String getCharset() {
        final String contentType = getContentType();
        if (!TextUtils.isEmpty(contentType)) {
            final Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Null when the response carries no entity, which readText treats as "no body".
     */
    public InputStream getContent() throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            return entity.getContent();
        }
        return null;
    }
    public String readUtf8() throws IOException {
       return readText("UTF-8");
    }
}
