package com.evrebex.liblink.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's storage roots: the primary external storage and every mounted storage volume.
 * Read anew on each call, so cards mounted or removed meanwhile are seen.
 */
public class StorageInfo {

    public final String primaryPath;
    public final List<Volume> storageVolumes = new ArrayList<>();

    private StorageInfo(Context context) {
        primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Each volume's app folder lies under <root>/Android/, which gives the volume's root.
        for (File dir : context.getExternalFilesDirs(null)) {
            int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/");
            if (end > 0) {
                storageVolumes.add(new Volume(dir.getAbsolutePath().substring(0, end)));
            }
        }
    }

    public static StorageInfo getInstance(Context context) {
        return new StorageInfo(context);
    }

    /**
     * One mounted storage volume.
     */
    public static class Volume {

        private final String path;

        Volume(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
