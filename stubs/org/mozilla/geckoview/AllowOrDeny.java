/*
 * Stand-in for GeckoView (not served by any registry this project reaches): the answer to a load
 * request.
 */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
