/*
 * Closes any Closeable quietly: null is skipped and an IOException from close is discarded.
 */
package cn.m4399.operate.support.persist;

import java.io.Closeable;
import java.io.IOException;

public class SdkIO {
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
