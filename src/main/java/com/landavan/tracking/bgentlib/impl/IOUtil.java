package com.landavan.tracking.bgentlib.impl;

import java.io.Closeable;
import java.io.IOException;

/**
 * Null input does nothing; an IOException on close is swallowed.
 */
final class IOUtil {

    /**
     * <p>close the specified Closeable, if IOException throws when the Closeable close, just quietly ignore it</p>
     * @param closeable
     */
    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //we just quietly ignore it
            }
        }
    }
}
