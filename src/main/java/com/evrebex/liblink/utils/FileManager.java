/*
 * Lists a folder's contents as FileInfo rows for the file list, with folders before files and each
 * group in case-insensitive name order.
 */
package com.evrebex.liblink.utils;

import com.evrebex.liblink.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads folders of the phone's storage into {@link FileInfo} rows.
 */
public class FileManager {

    private static final FileManager INSTANCE = new FileManager();

    public static FileManager getInstance() {
        return INSTANCE;
    }

    /**
     * The folder's entries, folders first and then files, each group sorted by name.
     */
    public ArrayList<FileInfo> listFiles(String path) {
        ArrayList<FileInfo> folders = new ArrayList<>();
        ArrayList<FileInfo> files = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // result.
        File[] entries = new File(path).listFiles();
        if (entries != null) {
            // Sorting once before the split keeps both groups ordered: entries b.txt, Docs (a
            // folder) and a.jpg sort to a.jpg, b.txt, Docs, and the result is Docs, a.jpg, b.txt.
            Arrays.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File entry : entries) {
                (entry.isDirectory() ? folders : files).add(getFileInfo(entry.getAbsolutePath()));
            }
        }
        // The folders list itself becomes the result, with the files appended after it.
        folders.addAll(files);
        return folders;
    }

    public FileInfo getFileInfo(String path) {
        File file = new File(path);
        FileInfo info = new FileInfo();
        info.setName(file.getName());
        info.setPath(path);
        // isDirectory is also false for a path that does not exist.
        info.setDirectory(file.isDirectory());
        return info;
    }
}
