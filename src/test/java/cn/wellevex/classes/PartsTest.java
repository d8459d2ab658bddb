package cn.wellevex.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    static final String REFUSED = "https://127.0.0.1:1/";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Logs.mContext = app;
        StaticClass.bitmapInfos = new HashMap<>();
    }

    private File todaysLog() {
        return new File(app.getExternalFilesDir("log"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    private String logText() throws Exception {
        return new String(Files.readAllBytes(todaysLog().toPath()), Charset.forName("GBK"));
    }

    @Test
    public void logsAppendGbkLinesToTodaysFileAndDeleteEmptiesTheFolder() throws Exception {
        Logs.addTxtLog("标签", "内容");
        Logs.addTxtLog("empty", "");
        String[] lines = logText().split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("time:\\d\\d:\\d\\d:\\d\\d;flag:标签;content=内容"));
        assertTrue(lines[1], lines[1].endsWith(";flag:empty;content=null"));
        Logs.deleteLog();
        assertEquals(0, app.getExternalFilesDir("log").list().length);

        // before this run wrote any entry: the folder still holds an earlier day's file
        java.lang.reflect.Field savePath = Logs.class.getDeclaredField("SAVE_PATH");
        savePath.setAccessible(true);
        savePath.set(null, "");
        File earlier = new File(app.getExternalFilesDir("log"), "2020-01-01.txt");
        assertTrue(earlier.createNewFile());
        Logs.deleteLog();
        assertFalse(earlier.exists());
    }

    @Test
    public void httpReturnsTheBodyLineByLineAndEmptyJsonOnFailure() throws Exception {
        Http http = new Http();
        String demo = http.postHttpSync("https://camera3d.appvendor.example/webserver/api.aspx", "func=demo");
        assertTrue(demo.endsWith("\n"));
        assertEquals("success", new JSONObject(demo).getString("result"));
        assertEquals("{}", http.getHttpSync(REFUSED));
        assertEquals("{}", http.getHttpSync("https://photos.example/no/such/file.png"));
        assertEquals("{}", http.postHttpSync(REFUSED, "func=demo"));

        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        // postHttp must send its params: without them the service knows no func
        http.postHttp("https://camera3d.appvendor.example/webserver/api.aspx", "func=check_upload&flag=none", replies::add);
        assertEquals(0, new JSONObject(replies.poll(10, TimeUnit.SECONDS)).getInt("upload"));
        http.getHttp(REFUSED, replies::add);
        assertEquals("{}", replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void dataLoadHandsTheReplyOnAndErrorOnFailure() throws Exception {
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(2);
        new DataLoad().postData("func=check_upload&flag=none", replies::add);
        assertEquals("success", new JSONObject(replies.poll(10, TimeUnit.SECONDS)).getString("result"));
        DataLoad refused = new DataLoad();
        refused.url = REFUSED;
        refused.postData("func=demo", replies::add);
        assertEquals("error", replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void appUpdateOnlyLogsAReplyWithoutAVersionRecord() throws Exception {
        Path data = Paths.get(System.getProperty("stub.data"), "appupdate.properties");
        String original = new String(Files.readAllBytes(data), "UTF-8");
        try {
            Files.write(data, "# no release\n".getBytes("UTF-8"));
            AppUpdate.check(app, 1);
            waitForLog("flag:AppUpdate;content=org.json.JSONException");
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Files.write(data, original.getBytes("UTF-8"));
        }
    }

    @Test
    public void md5GivesLowerHexAndGetMd5JoinsSignedBytes() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encrypt("abc"));
        assertEquals("", Md5.encrypt(""));
        assertEquals("-112180-10460-4679-80-42-1066312540-31127114", Md5.getMD5("abc"));
    }

    @Test
    public void frameCacheWritesTheTurnedFrameAndKeepsACopyAtMost900Wide() {
        FrameFileCache cache = new FrameFileCache(app);
        BitmapClass frame = cache.addFrameCache(3, Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        assertEquals(new File(app.getExternalFilesDir("frames"), Md5.encrypt("3") + ".cache").getAbsolutePath(), frame.cachePath);
        Bitmap file = BitmapFactory.decodeFile(frame.cachePath);
        assertEquals(1000, file.getWidth());
        assertEquals(2000, file.getHeight());
        assertEquals(900, frame.bitmapCache.getWidth());
        assertEquals(1800, frame.bitmapCache.getHeight());
        assertEquals(3, frame.index);

        BitmapClass failed = cache.addFrameCache(4, null);
        assertEquals("", failed.cachePath);
        assertNull(failed.bitmapCache);
    }

    @Test
    public void frameThreadPutsOneEntryEvenWhenTheFrameCannotBeRead() throws Exception {
        StaticClass.frameFileCache = new FrameFileCache(app);
        Camera.Size size = Camera.open(0).getParameters().getPreviewSize();
        FrameThread broken = new FrameThread();
        broken._data = new byte[10];
        broken.index = 5;
        broken.previewSize = size;
        broken.start();
        broken.join();
        assertEquals(1, StaticClass.bitmapInfos.size());
        assertNull(StaticClass.bitmapInfos.get("5").bitmapCache);
    }

    @Test
    public void upYunGivesAnEmptyUrlWhenTheFileCannotBeSent() {
        assertEquals("", new UpYun().Upload("f", "0", new File(app.getCacheDir(), "missing.png").getAbsolutePath()));
    }

    @Test
    public void baseActivityRulesAlertButtonsAndLoadingDialog() {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        screen.mContext = screen;
        assertTrue(screen.IsMobile("12345678901"));
        assertFalse(screen.IsMobile("1234567890"));
        assertFalse(screen.IsMobile("22345678901"));
        assertFalse(screen.IsMobile(" 12345678901"));
        assertEquals("25%", screen.percent(200, 50));

        screen.Alert(new String[]{"标题", "内容", "好", ""}, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        screen.showDialog(screen, "正在处理");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.updateDialog("正在处理,50%");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在处理,50%", ((TextView) loading.findViewById(cn.wellevex.camera3d.R.id.txt_loading)).getText().toString());
        screen.dismissDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void listedScrollViewReportsYOnTouchAndAfterTheFlingEnds() {
        ListedScrollView scroll = new ListedScrollView(app);
        LinearLayout content = new LinearLayout(app);
        content.setMinimumHeight(5000);
        scroll.addView(content);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 200);
        List<Integer> ys = new ArrayList<>();
        scroll.setOnScrollListener(ys::add);
        scroll.scrollTo(0, 50);
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(Integer.valueOf(50), ys.get(ys.size() - 1));
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        scroll.scrollTo(0, 80); // still moving after the finger lifts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Integer.valueOf(80), ys.get(ys.size() - 1));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void urlSpanPassesTheClickOnAndIgnoresItWithNoListener() {
        View widget = new View(app);
        List<View> clicked = new ArrayList<>();
        new CustomClickUrlSpan("https://a.example", clicked::add).onClick(widget);
        assertSame(widget, clicked.get(0));
        new CustomClickUrlSpan("https://a.example", null).onClick(widget);
        assertEquals(1, clicked.size());
    }

    /** Waits for a worker thread's log line. */
    private void waitForLog(String line) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!todaysLog().exists() || !logText().contains(line)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the log line " + line);
            }
            Thread.sleep(20);
        }
    }
}
