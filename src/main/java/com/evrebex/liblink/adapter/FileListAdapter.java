package com.evrebex.liblink.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evrebex.liblink.R;
import com.evrebex.liblink.model.FileInfo;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.view.FileItemView;

import java.util.List;

/**
 * Rows of {@link FileItemView} for a list of files; one row at a time is the selected one.
 * Selecting a row reports umengEvent with fileType as label, when an event is given.
 */
public class FileListAdapter extends BaseAdapter {

    private final Context context;
    private final String fileType;
    private final String umengEvent;
    private final Drawable folderIcon;
    private final Drawable fileIcon;
    private List<FileInfo> files;
    private int selectedPosition = -1;

    public FileListAdapter(Context context, List<FileInfo> files, String fileType, String umengEvent) {
        this.context = context;
        this.files = files;
        this.fileType = fileType;
        this.umengEvent = umengEvent;
        folderIcon = context.getResources().getDrawable(R.drawable.link_file_folder);
        fileIcon = context.getResources().getDrawable(R.drawable.link_file_normal);
    }

    /** Shows a new list; the selection is cleared, as its position means another row now. */
    public void updateFileList(List<FileInfo> files) {
        this.files = files;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (umengEvent != null) {
            EventReporter.onEventWithLabel(context, umengEvent, fileType);
        }
    }

    /** The selected file, or null when no row is selected. */
    public FileInfo getSelectedFile() {
        return selectedPosition < 0 ? null : files.get(selectedPosition);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemView view = convertView != null ? (FileItemView) convertView : new FileItemView(context);
        FileInfo info = files.get(position);
        if (info.getIcon() == null) {
            info.setIcon(info.isDirectory() ? folderIcon : fileIcon);
        }
        view.bind(info);
        view.setClick(position == selectedPosition);
        return view;
    }
}
