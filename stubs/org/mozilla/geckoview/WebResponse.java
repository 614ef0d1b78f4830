/*
 * Stand-in for GeckoView's WebResponse: a response the engine hands over, with its headers read
 * case-insensitively and its body as a stream.
 */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final InputStream body;

    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers.putAll(headers);
        this.body = body;
    }
}
