/*
 * Drives the gallery screens end to end under Robolectric: PreviewActivity scrubbing through
 * frames and saving a capture, ListActivity filtering, viewing and deleting tiles, and
 * CloudActivity uploading a capture's files and title. capture() builds captures on disk as
 * numbered JPEG frames under the app's external "files" directory. post() sets up or reads back
 * server state by running the app's own DataLoad and blocking on its reply. Each test sets
 * StaticClass fields (userid, vip, bitmapInfos) before building a screen, so those assignments
 * must come before buildActivity. Results of background work are awaited with TestSupport.waitFor
 * or waitForStart rather than a single looper idle.
 */
package cn.wellevex.camera3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.ItemView;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    Application app;
    /**
     * Set in setUp before every test; files is the external "files" directory that captures are
     * written to and that the save and delete checks list.
     */
    File files;

    @Before
    public void setUp() {
        // Comes first, before any StaticClass field is assigned, because the tests below set those
        // static fields directly and rely on starting from this baseline.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        files = app.getExternalFilesDir("files");
    }

    /** A saved capture: files/<flag>/0.jpg … */
    private File capture(String flag, int frames) throws Exception {
        File dir = new File(files, flag);
        // A false result for an existing folder is ignored, so calling capture twice with one flag
        // overwrites its frames.
        dir.mkdirs();
        for (int i = 0; i < frames; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            // The green byte is i * 70 (0, 70, 140, ...), so each frame has its own colour and
            // byte comparisons can tell frames apart. For i = 4 and 5 (280 and 350) the value
            // carries into the red byte, and the colours stay distinct.
            bitmap.eraseColor(0xff000000 | (i * 70) << 8);
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".jpg"))) {
                // Later checks compare these files' bytes with copies and never with the bitmap,
                // so the lossy JPEG encoding does not affect any assertion.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return dir;
    }

    /** The app's own DataLoad, waited on: the reply text. */
    private static String post(String params) throws Exception {
        // Capacity one, since one reply is expected per call.
        BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
        new DataLoad().postData(params, reply::add);
        // Gives up after 10 seconds and returns null to the caller, so a missing reply cannot
        // block the test forever.
        return reply.poll(10, TimeUnit.SECONDS);
    }

    private Intent waitForStart() {
        // peek leaves the intent queued while waiting; the get that follows then removes it, so
        // the next check starts from an empty queue.
        TestSupport.waitFor("a started screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both 0 and y stays at 50; only x varies between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    @Test
    public void previewDragsThroughFramesAndSavesOnlyForAPaidLogin() throws Exception {
        // Three real JPEG frames back the bitmapInfos entries keyed "0" to "2" that the preview
        // reads.
        File source = capture("source", 3);
        for (int i = 0; i < 3; i++) {
            BitmapClass frame = new BitmapClass();
            frame.index = i;
            frame.cachePath = new File(source, i + ".jpg").getAbsolutePath();
            // Only a blank in-memory bitmap. The saved frames are later asserted byte-equal to the
            // JPEGs at cachePath, so the save is expected to copy those files rather than encode
            // this bitmap.
            frame.bitmapCache = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            StaticClass.bitmapInfos.put(String.valueOf(i), frame);
        }
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        TextView count = screen.findViewById(R.id.txt_count);
        View image = screen.findViewById(R.id.img_preview);
        // Without the "type" and "flag" extras the upload button is hidden; the cloud test checks
        // the opposite case, where btn_ok is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_upload).getVisibility());
        // The counter is only read after idling the main looper, so any posted update has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/3", count.getText().toString());
        touch(image, MotionEvent.ACTION_DOWN, 100);
        String[] seen = new String[5];
        // Measured from the down point at 100, the offsets are 5, 10, 20, 30 and 21, that is 0, 1,
        // 2, 3 and 2 whole steps of 8 px, which over three frames gives frames 1, 2, 3, 1 and 3.
        float[] xs = {105, 110, 120, 130, 121};
        for (int i = 0; i < xs.length; i++) {
            touch(image, MotionEvent.ACTION_MOVE, xs[i]);
            // Idled after every move so the counter reflects that move before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            seen[i] = count.getText().toString();
        }
        // 5 px is no step; then one step per 8 px, wrapping after the last; back again
        assertArrayEquals(new String[]{"1/3", "2/3", "3/3", "1/3", "3/3"}, seen);
        // Closes the gesture before the buttons are clicked.
        touch(image, MotionEvent.ACTION_UP, 121);

        // With no userid set, the save is refused with the not-logged-in toast.
        screen.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        // A userid alone is not enough: the next click is refused with the membership toast.
        StaticClass.userid = "7";
        screen.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("需要开通会员", ShadowToast.getTextOfLatestToast());

        StaticClass.vip = "1"; // this test's own paid state
        // Folder names before the save. Afterwards the difference must be exactly one new folder,
        // whatever name the app gives it.
        Set<String> before = new HashSet<>(Arrays.asList(files.list()));
        screen.findViewById(R.id.btn_ok).performClick();
        // The screen opens ListActivity once saving is done, so waiting for that start orders the
        // second listing after the save.
        assertEquals(ListActivity.class.getName(), waitForStart().getComponent().getClassName());
        Set<String> after = new HashSet<>(Arrays.asList(files.list()));
        after.removeAll(before);
        assertEquals(1, after.size());
        File saved = new File(files, after.iterator().next());
        // Each saved frame must match its source byte for byte under the same i.jpg name.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(new File(source, i + ".jpg").toPath()),
                    Files.readAllBytes(new File(saved, i + ".jpg").toPath()));
        }

        // a frame whose cache file is gone: nothing opens and the user is told
        StaticClass.bitmapInfos.get("1").cachePath = new File(source, "gone.jpg").getAbsolutePath();
        // A fresh screen reads bitmapInfos again and picks up frame 1's changed cachePath. userid
        // and vip are still set, so the save gets past both checks to the file copy.
        PreviewActivity failing = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        failing.findViewById(R.id.btn_ok).performClick();
        // Awaited rather than idled for, because the failure is reported only after the copy is
        // attempted.
        TestSupport.waitFor("保存失败", () -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        // Null means no further screen was started after the one waitForStart consumed above.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The latest dialog is the one the failing save showed, and it must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PreviewActivity cancel = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Cancel shows the save-cancelled toast and finishes the screen without saving.
        cancel.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消保存", ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void listFiltersTilesByTheServerListAndViewsAndDeletesACapture() throws Exception {
        // A userid unique to this run, so the server's list for it holds only the upload posted
        // below.
        StaticClass.userid = String.valueOf(System.nanoTime());
        // Random flags keep these folders and server records apart from other runs. The local flag
        // exists only on disk and the cloud flag only on the server.
        String local = "local-" + UUID.randomUUID();
        String uploaded = "cloud-" + UUID.randomUUID();
        capture(local, 2);
        // Registers the cloud flag as uploaded for this user with an empty datas list. The reply
        // must report success before the list screen is built.
        assertEquals("success", new JSONObject(post("func=upload&userid=" + StaticClass.userid + "&flag=" + uploaded
                + "&title=t&datas=[]")).getString("result"));

        ListActivity screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        GridLayout grid = screen.findViewById(R.id.layout_grid);
        // Two tiles, one for the local folder and one for the server's upload. The next assertion
        // shows the list also creates a local folder for the uploaded flag.
        TestSupport.waitFor("both tiles", () -> grid.getChildCount() == 2);
        assertTrue(new File(files, uploaded).isDirectory());
        // 已上传 marks the server's flag and 未上传 the local one; both are awaited because the labels
        // arrive after the server list.
        TestSupport.waitFor("upload states", () -> states(grid).contains("已上传") && states(grid).contains("未上传"));

        // txt_state1 filters to not-uploaded tiles and txt_state2 to uploaded ones; each filter is
        // awaited before the grid is read.
        screen.findViewById(R.id.txt_state1).performClick();
        TestSupport.waitFor("未同步 only", () -> grid.getChildCount() == 1 && states(grid).equals(Set.of("未上传")));
        screen.findViewById(R.id.txt_state2).performClick();
        TestSupport.waitFor("已同步 only", () -> grid.getChildCount() == 1 && states(grid).equals(Set.of("已上传")));
        ItemView cloudTile = (ItemView) grid.getChildAt(0);
        // Viewing an uploaded tile opens a web viewer link carrying its flag, not the local
        // preview.
        clickMenu(cloudTile, R.id.veiw);
        Intent viewer = waitForStart();
        assertEquals("https://photos.example/index.html?data=" + uploaded, viewer.getDataString());

        screen.findViewById(R.id.txt_state1).performClick();
        TestSupport.waitFor("the local tile", () -> grid.getChildCount() == 1 && states(grid).equals(Set.of("未上传")));
        ItemView localTile = (ItemView) grid.getChildAt(0);
        // The cover is loaded from the folder's 0.jpg; width 60 matches the 60 x 40 frames written
        // by capture.
        TestSupport.waitFor("the cover from 0.jpg", () -> ((ImageView) localTile.findViewById(R.id.img_main)).getDrawable() != null);
        assertEquals(60, ((BitmapDrawable) ((ImageView) localTile.findViewById(R.id.img_main)).getDrawable()).getBitmap().getWidth());
        clickMenu(localTile, R.id.veiw);
        Intent preview = waitForStart();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Viewing a local tile opens the preview with type "1" and the tile's flag, after filling
        // bitmapInfos with one entry per frame, two here.
        assertEquals("1", preview.getStringExtra("type"));
        assertEquals(local, preview.getStringExtra("flag"));
        assertEquals(2, StaticClass.bitmapInfos.size());

        // a tile whose local folder is missing: the loading dialog closes again
        ItemView missing = new ItemView(screen, "missing-" + UUID.randomUUID(), null);
        clickMenu(missing, R.id.veiw);
        shadowOf(Looper.getMainLooper()).idle();
        // Read after idling, so the loading dialog shown by the click is the latest one; it must
        // then close on its own.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the dialog closed", () -> !loading.isShowing());

        // Deleting the only not-uploaded tile removes its folder and leaves the filtered grid
        // empty, so the no-data toast and txt_nodata appear.
        clickMenu(localTile, R.id.delete);
        TestSupport.waitFor("没有数据", () -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(files, local).exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_nodata).getVisibility());
    }

    /**
     * Collects the state label of every tile into a set, so duplicates collapse and order is
     * ignored. Each child must contain a txt_state TextView.
     */
    private static Set<String> states(GridLayout grid) {
        Set<String> states = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            states.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_state)).getText().toString());
        }
        return states;
    }

    /**
     * getLatestPopupMenu returns the most recently shown popup, so the tile click must show one
     * for the listener call to reach this tile's menu.
     */
    private static void clickMenu(ItemView tile, int item) {
        tile.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void cloudUploadsEveryFileThenPostsTheTitleAndOpensTheViewer() throws Exception {
        StaticClass.userid = "7";
        String flag = "up-" + UUID.randomUUID();
        // Six frames, indices 0 to 5, for the byte-for-byte upload check below.
        File dir = capture(flag, 6);

        // Opened with type "1" and a flag, as ListActivity does for a saved capture: btn_ok is
        // hidden and btn_upload leads to CloudActivity.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("type", "1").putExtra("flag", flag)).setup().get();
        assertEquals(View.GONE, preview.findViewById(R.id.btn_ok).getVisibility());
        preview.findViewById(R.id.btn_upload).performClick();
        // Read straight after the click without waiting, so this start has to happen within the
        // click itself. Its intent is reused below so the flag carries over.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudActivity.class.getName(), open.getComponent().getClassName());

        CloudActivity screen = Robolectric.buildActivity(CloudActivity.class, open).setup().get();
        screen.findViewById(R.id.layout_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty title is refused with the title-required toast.
        assertEquals("标题名称不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edt_title)).setText("猫&狗=2");
        screen.findViewById(R.id.layout_upload).performClick();
        Intent viewer = waitForStart();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Unlike the list screen's viewer link, which carries the flag, this one carries a numeric
        // id.
        assertTrue(viewer.getDataString().matches("https://viewer-host\\.example/index\\.html\\?data=\\d+"));
        assertTrue(screen.isFinishing());
        // check_upload reports the upload state as 1 together with the stored title.
        JSONObject check = new JSONObject(post("func=check_upload&flag=" + flag));
        assertEquals(1, check.getInt("upload"));
        assertEquals("猫&狗=2", check.getString("title"));

        // upload k is frame k
        for (int k = 0; k < 6; k++) {
            // Each served file is named k.png but must hold exactly the bytes of local k.jpg, so
            // every frame keeps its own index and is sent unchanged.
            try (InputStream in = new URL("https://photos.example/files/" + flag + "/" + k + ".png").openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(dir, k + ".jpg").toPath()), in.readAllBytes());
            }
        }

        // a capture whose folder is gone: the dialog closes and the user is told
        CloudActivity gone = Robolectric.buildActivity(CloudActivity.class,
                new Intent(app, CloudActivity.class).putExtra("flag", "gone-" + UUID.randomUUID())).setup().get();
        ((EditText) gone.findViewById(R.id.edt_title)).setText("t");
        // With no folder for the flag, the upload shows the error toast, and the loading dialog it
        // opened must be closed afterwards.
        gone.findViewById(R.id.layout_upload).performClick();
        TestSupport.waitFor("错误", () -> "错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
