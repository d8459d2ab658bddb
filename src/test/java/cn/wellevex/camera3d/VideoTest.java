package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String PICKED = "content://cn.wellevex.test.videos/1";
    /** The file path that the picked video's _data column gives. */
    static String pickedPath = "";
    Application app;

    /** The gallery's video rows: one row whose _data column is the picked file's path. */
    public static class VideoRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{pickedPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(VideoRows.class).create("cn.wellevex.test.videos");
    }

    /** A video at path: its length and a 1280x720 frame at each step (µs), plus the first frame. */
    private static void video(String path, long millis, long stepMillis) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        for (long t = stepMillis; t <= millis; t += stepMillis) {
            Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb((int) (t / 100 % 256), 80, 160));
            ShadowMediaMetadataRetriever.addFrame(path, t * 1000, frame);
        }
    }

    /** Taps the pick or record tile, checks the request, and hands back the video as its result. */
    private static void choose(Activity screen, int tile, String action, Uri video) {
        screen.findViewById(tile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(video));
    }

    private void work(Activity screen) {
        screen.findViewById(R.id.layout_work).performClick();
    }

    private Intent waitForStart() {
        TestSupport.waitFor("a started screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void videoRecordingIsCutIntoOneFrameASecondForThePreview() {
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        work(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先录制视频", ShadowToast.getTextOfLatestToast());

        String path = new File(app.getCacheDir(), "six.mp4").getAbsolutePath();
        video(path, 6000, 1000);
        choose(screen, R.id.layout_video, MediaStore.ACTION_VIDEO_CAPTURE, Uri.fromFile(new File(path)));
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_preview)).getDrawable()).getBitmap());
        work(screen);
        Intent preview = waitForStart();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(6, StaticClass.bitmapInfos.size());
        for (int i = 0; i < 6; i++) {
            BitmapClass frame = StaticClass.bitmapInfos.get(String.valueOf(i));
            assertEquals(900, frame.bitmapCache.getWidth());
            assertTrue(new File(frame.cachePath).length() > 0);
        }

        VideoActivity shortOne = Robolectric.buildActivity(VideoActivity.class).setup().get();
        String three = new File(app.getCacheDir(), "three.mp4").getAbsolutePath();
        video(three, 3000, 1000);
        choose(shortOne, R.id.layout_video, MediaStore.ACTION_VIDEO_CAPTURE, Uri.fromFile(new File(three)));
        work(shortOne);
        TestSupport.waitFor("录制长度不够", () -> "录制长度不够".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void uploadPicksAVideoRefusesOverTenMinutesAndGivesAVipTwoFramesASecond() {
        UploadActivity tooLong = Robolectric.buildActivity(UploadActivity.class).setup().get();
        pickedPath = new File(app.getCacheDir(), "long.mp4").getAbsolutePath();
        video(pickedPath, 601000, 600000);
        choose(tooLong, R.id.layout_uplaod, Intent.ACTION_PICK, Uri.parse(PICKED));
        work(tooLong);
        TestSupport.waitFor("最大视频长度10分钟", () -> "最大视频长度10分钟".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        StaticClass.userid = "7";
        StaticClass.vip = "1";
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        pickedPath = new File(app.getCacheDir(), "picked.mp4").getAbsolutePath();
        video(pickedPath, 3000, 500);
        choose(screen, R.id.layout_uplaod, Intent.ACTION_PICK, Uri.parse(PICKED));
        work(screen);
        assertEquals(PreviewActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals(6, StaticClass.bitmapInfos.size());
    }

    @Test
    public void scanUploadsTheFramesAndPollsUntilTheResultOpens() throws Exception {
        StaticClass.userid = "7";
        ScanActivity tooLong = Robolectric.buildActivity(ScanActivity.class).setup().get();
        String longPath = new File(app.getCacheDir(), "scanlong.mp4").getAbsolutePath();
        video(longPath, 61000, 61000);
        choose(tooLong, R.id.layout_video, MediaStore.ACTION_VIDEO_CAPTURE, Uri.fromFile(new File(longPath)));
        work(tooLong);
        TestSupport.waitFor("最大视频长度1分钟", () -> "最大视频长度1分钟".equals(ShadowToast.getTextOfLatestToast()));

        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.radio_type1)).setChecked(true);
        pickedPath = new File(app.getCacheDir(), "scan.mp4").getAbsolutePath();
        video(pickedPath, 2000, 1000);
        choose(screen, R.id.layout_uplaod, Intent.ACTION_PICK, Uri.parse(PICKED));
        work(screen);
        TestSupport.waitFor("正在排队", () -> "正在排队".equals(loadingText()));
        TestSupport.waitFor("正在处理", () -> "正在处理".equals(loadingText()));
        Intent result = waitForStart();
        assertEquals(Intent.ACTION_VIEW, result.getAction());
        String url = result.getDataString();
        assertTrue(url, url.matches("https://photos\\.example/scan/[0-9a-f-]{36}/0\\.png"));
        assertTrue(screen.isFinishing());

        // the stand-in store serves back exactly the frame file that was uploaded
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        byte[] frame = Files.readAllBytes(new File(StaticClass.bitmapInfos.get("0").cachePath).toPath());
        assertTrue(Arrays.equals(frame, served));
    }

    @Test
    public void aVideoWhoseUriGivesNoPathIsAskedForAgain() {
        pickedPath = null;
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        choose(video, R.id.layout_video, MediaStore.ACTION_VIDEO_CAPTURE, Uri.parse(PICKED));
        work(video);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先录制视频", ShadowToast.getTextOfLatestToast());

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        choose(upload, R.id.layout_uplaod, Intent.ACTION_PICK, Uri.parse(PICKED));
        work(upload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先上传视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginWithoutMembershipGetsTheMiddleRateAndTheMembershipPrompt() {
        StaticClass.userid = "7";
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("帧率：中", ((android.widget.TextView) screen.findViewById(R.id.txt_fps)).getText().toString());
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否开通会员？", shadowOf(prompt).getTitle().toString());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static String loadingText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || dialog.findViewById(R.id.txt_loading) == null) {
            return "";
        }
        return ((android.widget.TextView) dialog.findViewById(R.id.txt_loading)).getText().toString();
    }
}
