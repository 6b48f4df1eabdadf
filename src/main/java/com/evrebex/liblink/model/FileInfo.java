/*
 * A mutable bean for one entry of the file list: FileManager.getFileInfo fills the name, path and
 * directory flag from the file system but not the icon, and FileItemView.bind shows the icon and
 * name.
 */
package com.evrebex.liblink.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the file list: a file or folder with its display name and icon.
 */
public class FileInfo {

    private String name;
    /**
     * The path exactly as passed to FileManager.getFileInfo; the name is its last segment.
     */
    private String path;
    private Drawable icon;
    private boolean directory;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
