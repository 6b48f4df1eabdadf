/*
 * Shows a folder's files in a ListView and lets the user browse them. A click on a directory entry
 * lists that folder through FileManager and hands the new list to the adapter, while a click on a
 * file marks it as the single selected row. Below a storage root, entry 0 is a back item for the
 * parent folder. At a root, when a RootFileListHolder is set, entry 0 instead carries the specPath
 * marker, and opening it lists the holder's paths under the holder's names. setFileList must run
 * before any click, because it creates both the list and the adapter that click handling uses.
 */
package com.evrebex.liblink.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.model.FileInfo;
import com.evrebex.liblink.adapter.FileListAdapter;
import com.evrebex.liblink.utils.FileManager;
import com.evrebex.liblink.utils.StorageInfo;
import com.evrebex.liblink.view.FileItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表视图<br />
 * <p>用于显示文件列表的视图，继承ListView</p>
 * <p>点击每一项，有两种情况：一种进入文件夹；一种是选中文件</p>
 */
public class CategoryFileListView extends ListView implements AdapterView.OnItemClickListener {

    /**
     * 专属路径
     */
    public final String specPath = "//SPEC_PATH";
    /**
     * 内置sd卡路径
     */
    private final String sdcardPath;
    /**
     * 文件列表
     */
    private ArrayList<FileInfo> fileInfos;
    /**
     * Created by setFileList; enterFolder pushes each new list into it and selectItem records the
     * chosen position in it.
     */
    private FileListAdapter adapter;
    /**
     * The last file row marked as clicked, kept so the next file click can clear it.
     */
    private FileItemView selectedView;
    /**
     * 文件夹图标
     */
    private Drawable folderIcon;
    /**
     * 根目录下的文件列表
     */
    private RootFileListHolder rootHolder;
    /**
     * 是否设置了根目录下的文件列表
     */
    private boolean hasRootHolder;
    /**
     * Only read by setFileList's adapter constructor, so setUmengEvent must be called before
     * setFileList to reach the adapter.
     */
    private String umengEvent;

    public CategoryFileListView(Context context) {
        super(context);
        // The external storage root is read once at construction and later compared as an exact
        // string in isRootPath.
        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        initView(context);
    }

    public CategoryFileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        initView(context);
    }

    public CategoryFileListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        initView(context);
    }

    /**
     * 列表点击监听方法 <br/>
     * -如果是文件夹，则进入文件夹<br/>
     * -如果是文件，则选中
     * @param parent ListView 父类
     * @param view 点击的文件列表项
     * @param position 列表项的位置
     * @param id ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the end of the current list are ignored.
        if (fileInfos.size() > position) {
            FileInfo fileInfo = fileInfos.get(position);
            if (fileInfo.isDirectory()) {
                enterFolder(position);
            } else {
                selectItem(view, position);
            }
        }
    }

    public void setFileList(ArrayList<FileInfo> fileList, String fileType) {
        // Kept by reference; enterFolder later replaces this field with a fresh list rather than
        // changing the caller's list.
        fileInfos = fileList;
        adapter = new FileListAdapter(getContext(), fileInfos, fileType, umengEvent);
        setAdapter(adapter);
    }

    public void setUmengEvent(String eventId) {
        umengEvent = eventId;
    }

    public void setSelected(int pos) {
        // Only sets the flag on the item, so nothing redraws until refreshAdapter is called; a pos
        // outside the list throws IndexOutOfBoundsException.
        FileInfo fileInfo = fileInfos.get(pos);
        fileInfo.setSelected(true);
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike refreshAdapter, this tells observers the data is no longer valid rather than merely
     * changed.
     */
    public void invalidateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
    }

    public void setRootFileListHolder(RootFileListHolder rootHolder) {
        this.rootHolder = rootHolder;
        // Turns on the back entry that enterFolder puts at the top of a storage root's listing.
        hasRootHolder = true;
    }

    private void initView(Context context) {
        // The view handles its own row clicks, so replacing this listener from outside stops both
        // folder navigation and file selection.
        setOnItemClickListener(this);
        folderIcon = getResources().getDrawable(R.drawable.link_file_folder);
    }

    private void enterFolder(int position) {
        FileInfo fileInfo = fileInfos.get(position);

        String filePath = fileInfo.getPath();
        // specPath is not a real folder, so it is checked first and only real paths go to
        // FileManager.
        if (!isSpecPath(filePath)) {
            fileInfos = FileManager.getInstance().listFiles(filePath);
            if (!isRootPath(filePath)) {
                // Example: opening /x/y, which is not a root, puts a back item for /x at index 0
                // and shifts the folder's own entries down by one.
                fileInfos.add(0, createParentItem(filePath));
            } else if (hasRootHolder) {
                // A root has no browsable parent, so the back item leads to the holder's list
                // through specPath instead; without a holder, a root listing has no back item.
                fileInfos.add(0, getSpecFileInfo());
            }
        } else {
            fileInfos = new ArrayList<>();
            // Paths and names are paired by index, so names needs at least as many entries as
            // paths; this listing gets no back item.
            List<String> paths = rootHolder.getPaths();
            List<String> names = rootHolder.getNames();
            int size = paths.size();
            for (int i = 0; i < size; i++) {
                FileInfo f = FileManager.getInstance().getFileInfo(paths.get(i));
                String name = names.get(i);
                // The holder's name replaces the name FileManager gave the entry.
                f.setName(name);
                fileInfos.add(f);
            }
        }

        // The adapter gets the same list that onItemClick indexes, so a clicked position maps onto
        // the newly shown entry.
        adapter.updateFileList(fileInfos);
    }

    private boolean isSpecPath(String path) {
        return specPath.equals(path);
    }

    /**
     * Built like createParentItem's back item and differing only in the path, which here is the
     * specPath marker.
     */
    private FileInfo getSpecFileInfo() {
        String fileName = getContext().getString(R.string.link_filetransfer_fragment_filebrowser_back);

        FileInfo parentFile = new FileInfo();
        parentFile.setSelected(true);
        parentFile.setPath(specPath);
        parentFile.setName(fileName);
        parentFile.setIcon(folderIcon);
        parentFile.setDirectory(true);

        return parentFile;
    }

    private FileInfo createParentItem(String path) {
        String fileName = getContext().getString(R.string.link_filetransfer_fragment_filebrowser_back);

        // The back item's path is the opened folder's absolute parent, so clicking it runs
        // enterFolder on that parent.
        File fParent = new File(path).getParentFile();
        FileInfo parentFile = new FileInfo();

        parentFile.setSelected(true);
        parentFile.setPath(fParent.getAbsolutePath());
        parentFile.setName(fileName);
        parentFile.setIcon(folderIcon);
        parentFile.setDirectory(true);

        return parentFile;
    }

    private boolean isRootPath(String path) {
        boolean isRoot = false;
        StorageInfo storageInfo = StorageInfo.getInstance(getContext().getApplicationContext());
        // A path counts as a root only when it exactly equals sdcardPath, the primary storage path
        // or a storage volume path; a trailing slash or any other spelling of the same folder
        // fails the match.
        if (!sdcardPath.equals(path) && !storageInfo.primaryPath.equals(path)) {
            for (int i = 0; i < storageInfo.storageVolumes.size(); i++) {
                if (path.equals(storageInfo.storageVolumes.get(i).getPath())) {
                    isRoot = true;
                    break;
                }
            }
        } else {
            isRoot = true;
        }
        return isRoot;
    }

    private void selectItem(View view, int position) {
        // Keeps a single row marked; the same view clicked twice is not cleared and re-set.
        if (selectedView != null && view != selectedView) {
            selectedView.setClick(false);
        }
        // The adapter is given the position, and the clicked view, which is cast to FileItemView,
        // is marked and remembered.
        adapter.setSelectedPosition(position);
        ((FileItemView) view).setClick(true);
        selectedView = (FileItemView) view;
    }

    /**
     * 根目录下的文件列表接口
     */
    public interface RootFileListHolder {

        /**
         * enterFolder reads these two lists index by index, so getNames must return at least as
         * many entries as getPaths; each path becomes a row shown under its matching name.
         */
        List<String> getPaths();
        List<String> getNames();
    }
}
