/*
 * Exercises the launch path. FirstActivity sends a first run to PolicyActivity; once the policy
 * setting is "1" and permissions are granted, it counts down and opens MainActivity. Permissions
 * are granted through Robolectric's shadow application, and the countdown is driven by advancing
 * the main looper four seconds. The tests cover agreeing, disagreeing, leaving during the
 * countdown, the agreement links and the denied-permission dialog that leads to the system
 * settings page.
 */
package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import cn.wellevex.classes.SettingHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Five permissions, the same number the splash asks for in the denied test. Called before the
     * splash is built, or before it resumes, so its permission check passes.
     */
    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void firstRunAgreesToPolicyThenCountsDownToHome() {
        Application app = RuntimeEnvironment.getApplication();
        grantAll();

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // With no policy setting the splash goes to PolicyActivity at once and finishes itself.
        Intent toPolicy = shadowOf(first).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), toPolicy.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Built from the intent the splash started, as the system would start it.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, toPolicy).setup().get();
        policy.findViewById(R.id.btn_agree).performClick();
        // Agreeing stores "1" under policy and returns to the splash.
        assertEquals("1", new SettingHelper(app).GetSetting("policy"));
        Intent back = shadowOf(policy).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), back.getComponent().getClassName());

        FirstActivity again = Robolectric.buildActivity(FirstActivity.class, back).setup().get();
        // Nothing starts at once; four seconds of looper time are enough for the countdown to end
        // on MainActivity.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeingLeavesWithoutAcceptingThePolicy() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        policy.findViewById(R.id.btn_disagree).performClick();
        // Disagreeing writes no policy value, starts nothing and finishes the screen.
        assertEquals("", new SettingHelper(RuntimeEnvironment.getApplication()).GetSetting("policy"));
        assertEquals(null, shadowOf(policy).getNextStartedActivity());
        assertTrue(policy.isFinishing());
    }

    @Test
    public void backDuringTheCountdownOpensNothing() {
        new SettingHelper(RuntimeEnvironment.getApplication()).PutSetting("policy", "1");
        grantAll();
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        controller.get().onBackPressed();
        // Back during the countdown, followed by tearing the screen down, must leave no pending
        // start once the countdown time has passed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void policyLinksOpenTheAgreements() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // Both text links pass their agreement addresses to WebActivity in the "url" extra.
        policy.findViewById(R.id.txt_content6).performClick();
        assertEquals("https://doc.appvendor.example/files/用户协议-3D相机.html",
                shadowOf(policy).getNextStartedActivity().getStringExtra("url"));
        policy.findViewById(R.id.txt_content7).performClick();
        Intent privacy = shadowOf(policy).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://doc.appvendor.example/files/隐私协议-3D相机.html", privacy.getStringExtra("url"));
    }

    @Test
    public void deniedPermissionsShowTheSettingsDialogAndStayOnTheSplashUntilGranted() {
        new SettingHelper(RuntimeEnvironment.getApplication()).PutSetting("policy", "1");
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity first = controller.get();
        // No permissions were granted in this test, so the splash asks for all five on start.
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        // Discarded so the later checks see only the screens the splash itself starts.
        shadowOf(first).getNextStartedActivity(); // the system's permission request
        // permissionCode is read from the activity so the result matches the request it made; all
        // five are denied.
        first.onRequestPermissionsResult(first.permissionCode, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用", shadowOf(dialog).getTitle().toString());
        // The countdown time passes, but nothing starts while the permission dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, shadowOf(first).getNextStartedActivity());

        // 设置 opens this app's page of the system settings; back from it with the permissions granted
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + first.getPackageName(), settings.getDataString());
        // Stopping and restarting mimics leaving for settings and coming back. The permissions are
        // granted in between, so the check on return passes.
        controller.pause().stop();
        grantAll();
        controller.restart().resume();
        // After the return the countdown runs again and ends on MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }
}
