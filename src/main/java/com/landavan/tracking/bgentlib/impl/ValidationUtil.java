/*
 * Decides whether a string can serve as an endpoint by parsing it as a URI and checking its scheme
 * and host, never throwing.
 */
package com.landavan.tracking.bgentlib.impl;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Null input is not a URL.
 */
final class ValidationUtil {

    /**
     * <p>true when the string is an absolute http or https address with a host</p>
     * @param url
     */
    static boolean isURL(String url) {
        if (url == null)
            return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
