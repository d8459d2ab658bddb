package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    SettingActivity screen;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        StaticClass.userid = "7";
        StaticClass.tel = "13800000007";
        screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private Intent open(int row) {
        screen.findViewById(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private AlertDialog waitForDialog(String message) {
        TestSupport.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuRowsOpenTheirScreensAndAboutShowsTheVersion() {
        assertEquals(VipActivity.class.getName(), open(R.id.layout_menu1).getComponent().getClassName());
        assertEquals("https://docs.example/files/用户协议-3D相机.html", open(R.id.layout_menu2).getStringExtra("url"));
        assertEquals("https://docs.example/files/隐私协议-3D相机.html", open(R.id.layout_menu3).getStringExtra("url"));
        Intent feedback = open(R.id.layout_menu4);
        assertEquals(WebActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("https://feedback.example/app/callback/index.aspx?flag=13800000007&product=3D相机",
                feedback.getStringExtra("url"));
        Intent about = open(R.id.layout_menu5);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("当前版本：V1.0.2", ((TextView) aboutScreen.findViewById(R.id.txt_version)).getText().toString());
        aboutScreen.findViewById(R.id.txt_other).performClick();
        assertEquals("https://studio-site.example/app", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionCheckSaysNoUpdateOrOffersTheNewerVersion() throws Exception {
        screen.findViewById(R.id.layout_menu6).performClick();
        waitForDialog("暂无更新");

        Path data = Paths.get(System.getProperty("stub.data"), "appupdate.properties");
        String original = new String(Files.readAllBytes(data), "UTF-8");
        try {
            Files.write(data, original.replace("version_name=1.0.2", "version_name=1.0.3")
                    .replace("version_code=102", "version_code=103").getBytes("UTF-8"));
            screen.findViewById(R.id.layout_menu6).performClick();
            AlertDialog offer = waitForDialog("发现新版本：V1.0.2>>V1.0.3");
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://admin.appvendor.example/download/camera3d.apk",
                    shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            Files.write(data, original.getBytes("UTF-8"));
        }
    }

    @Test
    public void logoutClearsTheUserAndClearCacheEmptiesTheFolders() throws Exception {
        for (String dir : new String[]{"caches", "frames", "files"}) {
            File sub = new File(app.getExternalFilesDir(dir), "x");
            sub.mkdirs();
            Files.write(new File(sub, "0.jpg").toPath(), new byte[]{1, 2, 3});
        }
        screen.findViewById(R.id.layout_menu8).performClick();
        AlertDialog ask = waitForDialog("是否删除所有缓存文件？");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("删除完成", () -> "删除完成".equals(ShadowToast.getTextOfLatestToast()));
        for (String dir : new String[]{"caches", "frames", "files"}) {
            File folder = new File(app.getExternalFilesDir(null), dir);
            assertTrue(dir, !folder.exists() || folder.list().length == 0);
        }

        SettingHelper settings = new SettingHelper(app);
        settings.PutSetting("userid", "7");
        screen.findViewById(R.id.layout_menu7).performClick();
        assertEquals("", StaticClass.userid);
        assertEquals("", StaticClass.tel);
        assertEquals("", settings.GetSetting("userid"));
        assertEquals("", settings.GetSetting("tel"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vipScreenShowsTheUserFlagAndOpensThePaymentPage() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals("用户标志：13800000007", ((TextView) vip.findViewById(R.id.txt_flag)).getText().toString());
        vip.findViewById(R.id.btn_vip).performClick();
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://manage.payhub.example/payment/PayStart.aspx?flag=camera3d_13800000007&product=3D相机&type=1",
                pay.getData().toString());
    }
}
