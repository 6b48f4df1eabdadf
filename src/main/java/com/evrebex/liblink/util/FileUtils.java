/*
 * Deletes a file by path; returns false when it is absent or cannot be deleted.
 */
package com.evrebex.liblink.util;

import java.io.File;

public class FileUtils {

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
