/*
 * Drives the file transfer screen over Robolectric's external storage. It covers browsing storage
 * roots and folders, choosing one file and sending it to a stub host, and the warning or failure
 * shown when no file is chosen or the host goes away. rows lays out the list and reads each row's
 * name, tap clicks a row by that name, and write fills a file with seeded random bytes. The screen
 * is built fresh before each test and the link is closed after it.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.view.FileItemView;
import com.evrebex.link.activities.FileTransferActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Rule
    public TemporaryFolder received = new TemporaryFolder();
    /**
     * Robolectric's external storage directory; files written here are listed under the Phone
     * storage root.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private FileTransferActivity activity;
    private ListView list;
    private TextView status;
    private StubHost host;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        list = activity.findViewById(R.id.link_file_list);
        status = activity.findViewById(R.id.link_file_status);
    }

    @After
    public void closeLink() {
        MessageChannel.getInstance().close();
        if (host != null) {
            host.stop();
        }
    }

    private List<String> rows() {
        // Pending main-looper work runs first so the adapter's changes are applied. Measuring and
        // a 4000-pixel-tall layout then give the list a child view for every row, since a ListView
        // only has children for rows it has laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child 1 of each FileItemView holds the row's name.
            names.add(((TextView) ((FileItemView) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    private void tap(String name) {
        int position = rows().indexOf(name);
        // Position and id are both the row index; a name that is not shown gives -1.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private File write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(data);
        return Files.write(new File(root, name).toPath(), data).toFile();
    }

    @Test
    public void browsesRootsAndFolders() throws Exception {
        // Docs holds folders Sub and zz and the file a.txt. The expected order is Back first, then
        // folders by name, then files.
        new File(root, "Docs/Sub").mkdirs();
        new File(root, "Docs/a.txt").createNewFile();
        new File(root, "Docs/zz").mkdirs();
        List<String> roots = rows();
        assertEquals("Phone storage", roots.get(0));
        tap("Phone storage");
        assertEquals("Back", rows().get(0));
        tap("Docs");
        assertEquals(Arrays.asList("Back", "Sub", "zz", "a.txt"), rows());
        // Two Backs lead from Docs to storage and then to the root list.
        tap("Back");
        tap("Back");
        assertEquals(roots, rows());
    }

    @Test
    public void sendsTheSelectedFile() throws Exception {
        host = HostLink.connect(received.getRoot());
        // The progress steps below fit 32 KiB parts of 102400 bytes. 32768 bytes is 32%, 65536 is
        // 64% and 98304 is 96%; the last 4096 bytes reach 100%.
        File file = write("one.bin", 100 * 1024);
        write("two.bin", 10);
        tap("Phone storage");
        tap("two.bin");
        // Tapping one.bin after two.bin leaves only one.bin selected.
        tap("one.bin");
        List<String> names = rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(names.get(i).equals("one.bin"), ((FileItemView) list.getChildAt(i)).isClick());
        }
        activity.findViewById(R.id.link_file_send).performClick();
        // The set starts with the empty status so the expected sequence begins with it; it keeps
        // first-seen order and drops repeats.
        Set<String> shown = new LinkedHashSet<>(Arrays.asList(""));
        // Runs main-looper tasks one at a time and records the status after each, so no
        // intermediate text is missed. It allows up to 250 rounds and sleeps 20 ms whenever no
        // task is queued while the sender works.
        for (int i = 0; i < 250 && !status.getText().toString().equals("File sent"); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                shown.add(status.getText().toString());
            }
        }
        assertEquals(Arrays.asList("", "Sending… 32%", "Sending… 64%", "Sending… 96%", "Sending… 100%", "File sent"),
                new ArrayList<>(shown));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(received.getRoot(), "one.bin").toPath()));
    }

    @Test
    public void sendWithoutSelectionWarnsAndHostLossFails() throws Exception {
        host = HostLink.connect(received.getRoot());
        // 4 << 20 is 4 MiB, large enough for the transfer to still be running when the host stops.
        write("big.bin", 4 << 20);
        tap("Phone storage");
        activity.findViewById(R.id.link_file_send).performClick();
        assertTrue(HostLink.waitFor(() -> "Choose a file first".equals(ShadowToast.getTextOfLatestToast())));
        // The refused send put no act-5 text on the link.
        assertTrue(host.texts().stream().noneMatch(t -> t.contains("\"act\":5")));
        host.command("silent");
        tap("big.bin");
        activity.findViewById(R.id.link_file_send).performClick();
        // Waits until act-5 binary data has arrived, so the host is lost in the middle of the
        // transfer.
        assertTrue(HostLink.waitFor(() -> !host.binaries(5).isEmpty()));
        host.stop();
        assertTrue(HostLink.waitFor(() -> status.getText().toString().equals("Sending failed")));
        // After the failure the send button is enabled again, and the host kept no partial file.
        assertTrue(activity.findViewById(R.id.link_file_send).isEnabled());
        assertEquals(0, received.getRoot().list().length);
    }
}
