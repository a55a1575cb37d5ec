/*
 * Static helpers over java.io.File that create directories, join paths and delete files, reporting
 * success as a boolean.
 */
package cn.m4399.operate.support.persist;

import java.io.File;

public class SdkFileIO {
    /**
     * True when the directory exists afterwards.
     */
    public static boolean mkdirsIfNeed(String dir) {
        File file = new File(dir);
        // An existing directory returns early, because mkdirs returns false when it creates
        // nothing.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean mkdirs(String dir) {
        return mkdirsIfNeed(dir);
    }

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }

    public static boolean rm(String path) {
        return new File(path).delete();
    }
}
