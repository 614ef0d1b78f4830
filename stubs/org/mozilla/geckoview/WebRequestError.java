/*
 * Stand-in for GeckoView's WebRequestError: why a load failed, as a code.
 */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;

    public WebRequestError(int code) {
        super("Load failed with code " + code);
        this.code = code;
    }
}
