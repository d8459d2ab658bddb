/*
 * Checks MainActivity's home screen under Robolectric. It covers the capture count taken from
 * folders on disk, the membership label and notice from the server, the demo carousel and its
 * timer, and the tiles and links that start other screens. It also covers the exit dialog and the
 * silent update check. Login state is written through SettingHelper before a screen is built.
 * Server state is changed with TestSupport.markPaid or by rewriting appupdate.properties, and each
 * change is followed by building a new screen so that screen reads it.
 */
package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import cn.wellevex.classes.SettingHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    /**
     * Writes the values the screen reads when it is built, so PutSetting calls come before home().
     */
    SettingHelper settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        settings = new SettingHelper(app);
    }

    /**
     * Builds MainActivity through resume; each call yields a new screen that makes its own server
     * requests.
     */
    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Counts every AlertDialog shown so far whose title is 公告, so a notice shown again by a later
     * screen would raise the count.
     */
    private static long notices() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "公告".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void homeShowsCountCarouselNoticeAndMembershipFromTheServer() throws Exception {
        File files = app.getExternalFilesDir("files");
        // Two empty folders, which the home screen counts as two captures, 列表[2].
        new File(files, "a").mkdirs();
        new File(files, "b").mkdirs();
        // An 11-digit number starting with 13 taken from the clock. For example, nanoTime ending
        // in 12345678 pads to 012345678 and gives 13012345678, so each run has its own membership
        // record.
        String tel = "13" + String.format("%09d", System.nanoTime() % 1000000000L);
        settings.PutSetting("userid", "42");
        settings.PutSetting("tel", tel);

        MainActivity screen = home();
        TestSupport.waitFor("列表[2]", () -> "列表[2]".equals(text(screen, R.id.txt_count)));
        TestSupport.waitFor("普通用户", () -> "普通用户".equals(text(screen, R.id.txt_user)));
        TestSupport.waitFor("the first demo item", () -> screen.findViewById(R.id.txt_title) != null
                && "(3/1) 旋转的花瓶".equals(text(screen, R.id.txt_title)));
        TestSupport.waitFor("the notice", () -> notices() == 1);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("欢迎使用3D相机，拖动预览即可转动拍好的物体。", shadowOf(notice).getMessage().toString());
        // isShown is false, so the notice offers the user no negative button.
        assertFalse(notice.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        screen.findViewById(R.id.layout_demo).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The demo tile passes the viewer address in the "url" extra to WebActivity, not as intent
        // data.
        assertEquals("https://viewer-host.example/index.html?data=demo-vase", web.getStringExtra("url"));

        ViewPager2 pager = screen.findViewById(R.id.viewpager2);
        int page = pager.getCurrentItem();
        // Ten seconds of main-looper time must move the carousel by exactly one page, so only one
        // scroll tick falls within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(page + 1, pager.getCurrentItem());

        // paid for a year, then for good: the label follows the membership service
        TestSupport.markPaid("camera3d_" + tel, "0");
        // A new screen is built after each change so that the membership it shows reflects the
        // updated record.
        MainActivity member = home();
        String until = "普通会员，有效期至：" + LocalDate.now().plusYears(1);
        TestSupport.waitFor(until, () -> until.equals(text(member, R.id.txt_user)));
        TestSupport.markPaid("camera3d_" + tel, "1");
        MainActivity superMember = home();
        TestSupport.waitFor("永久会员", () -> "永久会员".equals(text(superMember, R.id.txt_user)));
        // Still one notice after two more home screens, so the notice is not shown again for each
        // new screen.
        assertEquals(1, notices());

        superMember.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗?", shadowOf(exit).getMessage().toString());
        // Confirming the exit dialog finishes the screen.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(superMember.isFinishing());
    }

    @Test
    public void theCarouselStopsWithTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        TestSupport.waitFor("the first demo item", () -> screen.findViewById(R.id.txt_title) != null);
        ViewPager2 pager = screen.findViewById(R.id.viewpager2);
        controller.pause().stop().destroy();
        int page = pager.getCurrentItem();
        // Twenty seconds of looper time, twice the span that moved the page in the test above,
        // must leave the page unchanged once the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void tilesAndLinksOpenTheirScreensAndSettingsNeedsLogin() {
        MainActivity screen = home();
        TestSupport.waitFor("未登录", () -> "未登录".equals(text(screen, R.id.txt_user)));
        // Paired by index with the screens below. Setting comes last: with nobody logged in it
        // opens LoginActivity and shows the login-required toast checked after the loop.
        int[] tiles = {R.id.layout_gif, R.id.layout_delay, R.id.layout_scan, R.id.layout_camera, R.id.layout_video,
                R.id.layout_upload, R.id.layout_list, R.id.layout_disk, R.id.layout_setting};
        Class<?>[] screens = {GifActivity.class, DelayActivity.class, ScanActivity.class, CameraActivity.class,
                VideoActivity.class, UploadActivity.class, ListActivity.class, DiskActivity.class, LoginActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            screen.findViewById(tiles[i]).performClick();
            // Each click's intent is taken off the queue here, so the next click is checked
            // against its own start.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("需要登录", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.txt_intro).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The intro link stays in the app through WebActivity, while the mini link hands an
        // ACTION_VIEW intent on a web address to the system.
        screen.findViewById(R.id.txt_mini).performClick();
        Intent mini = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mini.getAction());
        assertEquals("https://ran3.cn/appidWX_APP_ID_PLACEHOLDER", mini.getDataString());
    }

    @Test
    public void silentUpdateCheckOpensTheDownloadOnlyForAHigherVersion() throws Exception {
        // The stub.data system property names the folder holding appupdate.properties, whose
        // version_code the update check compares with.
        Path data = Paths.get(System.getProperty("stub.data"), "appupdate.properties");
        // Kept so the finally block can restore the file and later tests see the unchanged
        // version.
        String original = new String(Files.readAllBytes(data), "UTF-8");
        try {
            home();
            // A real sleep lets the background check finish and the idle then runs its reply; with
            // the file unchanged no download page may start.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());

            // Raising version_code from 102 to 103 makes the listed version higher, so the next
            // screen must start the download link.
            Files.write(data, original.replace("version_code=102", "version_code=103").getBytes("UTF-8"));
            home();
            TestSupport.waitFor("the download page", () -> {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && "https://admin.appvendor.example/download/camera3d.apk".equals(next.getDataString());
            });
        } finally {
            Files.write(data, original.getBytes("UTF-8"));
        }
    }
}
