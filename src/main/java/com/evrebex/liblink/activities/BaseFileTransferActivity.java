/*
 * Builds a list of storage roots: the primary storage first, under a fixed label, then each
 * further volume named by its directory. The list view reads those roots back through this holder.
 * Tapping send starts a FileSender thread for the selected file. The sender reports progress and
 * the outcome through onResult on the main thread, and the send button stays disabled until a
 * final result arrives.
 */
package com.evrebex.liblink.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.adapter.FileListAdapter;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message.TransferResult;
import com.evrebex.liblink.message.TransferResult.TransferError;
import com.evrebex.liblink.model.FileInfo;
import com.evrebex.liblink.net.NetworkListener;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.utils.FileManager;
import com.evrebex.liblink.utils.StorageInfo;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.liblink.widget.CategoryFileListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Browses the phone's storage from its roots and sends the selected file to the PC host,
 * showing the progress and the outcome.
 */
public class BaseFileTransferActivity extends ActivityBase
        implements NetworkListener, View.OnClickListener, CategoryFileListView.RootFileListHolder {

    private static final String TAG = "FileTransfer";

    /**
     * Parallel lists: index i of the names labels index i of the paths.
     */
    private final List<String> rootPaths = new ArrayList<>();
    private final List<String> rootNames = new ArrayList<>();
    private CategoryFileListView fileListView;
    private ProgressBar progressBar;
    private TextView statusView;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_file_transfer);
        fileListView = (CategoryFileListView) findViewById(R.id.link_file_list);
        progressBar = (ProgressBar) findViewById(R.id.link_file_progress);
        statusView = (TextView) findViewById(R.id.link_file_status);
        sendButton = (Button) findViewById(R.id.link_file_send);
        sendButton.setOnClickListener(this);

        StorageInfo storage = StorageInfo.getInstance(getApplicationContext());
        rootPaths.add(storage.primaryPath);
        rootNames.add(getString(R.string.link_file_phone_storage));
        for (StorageInfo.Volume volume : storage.storageVolumes) {
            // Paths already listed, such as the primary one if it also appears among the volumes,
            // are skipped. A volume at /storage/ABCD is added with the name "ABCD".
            if (!rootPaths.contains(volume.getPath())) {
                rootPaths.add(volume.getPath());
                rootNames.add(new File(volume.getPath()).getName());
            }
        }
        ArrayList<FileInfo> roots = new ArrayList<>();
        for (int i = 0; i < rootPaths.size(); i++) {
            FileInfo root = FileManager.getInstance().getFileInfo(rootPaths.get(i));
            // The entry gets its display name, not its file name.
            root.setName(rootNames.get(i));
            roots.add(root);
        }
        fileListView.setRootFileListHolder(this);
        fileListView.setUmengEvent("FileTransferActivity");
        fileListView.setFileList(roots, "file");
    }

    @Override
    public List<String> getPaths() {
        return rootPaths;
    }

    @Override
    public List<String> getNames() {
        return rootNames;
    }

    @Override
    public void onClick(View v) {
        FileInfo file = ((FileListAdapter) fileListView.getAdapter()).getSelectedFile();
        if (file == null) {
            ToastHelper.show(this, R.string.link_file_none_selected);
            return;
        }
        // Re-enabled only when onResult gets a final outcome, so one send runs at a time from this
        // screen.
        sendButton.setEnabled(false);
        progressBar.setProgress(0);
        new FileSender(new File(file.getPath()), this).start();
    }

    @Override
    public void onResult(TransferResult result) {
        // Set for every result. A failure keeps the last percent reached, because run reports the
        // progress so far.
        progressBar.setProgress(result.progress);
        if (result.error == TransferError.PROCESS_UPDATE) {
            statusView.setText(getString(R.string.link_file_sending, result.progress));
            return;
        }
        sendButton.setEnabled(true);
        statusView.setText(result.error == TransferError.TRANSMIT_SUCCESS
                ? R.string.link_file_sent : R.string.link_file_send_failed);
    }

    /**
     * Sends one file over the link as act 5: a JSON header with name and size, binary chunks
     * whose first byte is 5, and a JSON end marker. The host answers {"act":5,"name","status"}
     * once it has stored the file; status 1 is success. Progress and outcome reach the callback
     * on the main thread.
     */
    public static class FileSender extends Thread implements MessageChannel.FrameListener {

        /**
         * 32 KiB of file data per chunk; the buffer holds one extra byte for the type.
         */
        private static final int CHUNK = 32 * 1024;
        private static final long ACK_TIMEOUT_MS = 10000;

        private final File file;
        private final NetworkListener callback;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Released by onText when the host's answer for this file arrives.
         */
        private final CountDownLatch answered = new CountDownLatch(1);
        /**
         * Stays -1 until an answer comes. It is written by onText and read on the sender thread,
         * so it is volatile.
         */
        private volatile int status = -1;
        /**
         * Last reported percent, used only on the sender thread.
         */
        private int progress;

        public FileSender(File file, NetworkListener callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void run() {
            MessageChannel channel = MessageChannel.getInstance();
            // Registered before anything is sent so an early answer is not missed. It is removed
            // in finally on every path.
            channel.addFrameListener(this);
            boolean ok = false;
            try (InputStream in = new FileInputStream(file)) {
                // A closed link fails at once, before any data is sent.
                ok = channel.isOpen() && transmit(channel, in);
            } catch (Exception e) {
                AppLog.log(TAG, "sending " + file + " failed: " + e);
            } finally {
                channel.removeFrameListener(this);
            }
            report(ok ? TransferError.TRANSMIT_SUCCESS : TransferError.TRANSMIT_FAILED, ok ? 100 : progress);
        }

        private boolean transmit(MessageChannel channel, InputStream in) throws Exception {
            long size = file.length();
            channel.send(new JSONObject().put("act", 5).put("name", file.getName())
                    .put("size", size).toString(), true);
            byte[] buffer = new byte[CHUNK + 1];
            buffer[0] = 5;
            long sent = 0;
            int n;
            // Each read fills from index 1, keeping the type byte. Arrays.copyOf trims the frame,
            // so a last read of 1000 bytes sends 1001. An empty file skips the loop, so size 0 is
            // never divided by.
            while ((n = in.read(buffer, 1, CHUNK)) > 0) {
                channel.send(Arrays.copyOf(buffer, n + 1), true);
                // Checked after every chunk; if the link closes mid-send, the transfer stops and
                // fails.
                if (!channel.isOpen()) {
                    return false;
                }
                sent += n;
                // Computed in long so large files do not overflow. Size 100000 with 32768 sent
                // gives 32. Only a change in the whole percent is reported.
                int percent = (int) (sent * 100 / size);
                if (percent != progress) {
                    progress = percent;
                    report(TransferError.PROCESS_UPDATE, percent);
                }
            }
            channel.send(new JSONObject().put("act", 5).put("name", file.getName())
                    .put("end", true).toString(), true);
            // Waits in 100 ms steps for up to 10 s in total. It stops early once the answer
            // arrives or the link closes.
            for (long waited = 0; waited < ACK_TIMEOUT_MS && channel.isOpen(); waited += 100) {
                if (answered.await(100, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            // A timeout leaves status at -1, so only a host answer of 1 counts as success.
            return status == 1;
        }

        private void report(TransferError state, int percent) {
            final TransferResult result = new TransferResult();
            result.error = state;
            result.progress = percent;
            result.callback = callback;
            // Posted to the main looper so the callback can update views.
            handler.post(() -> result.callback.onResult(result));
        }

        @Override
        public void onText(JSONObject message) {
            // Answers for other acts or other file names are ignored.
            if (message.optInt("act") == 5 && file.getName().equals(message.optString("name"))) {
                status = message.optInt("status");
                answered.countDown();
            }
        }

        @Override
        public void onBinary(byte[] payload) {
        }
    }
}
