package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import cn.wellevex.classes.SettingHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunAgreesToPolicyThenCountsDownToHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE);

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent toPolicy = shadowOf(first).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), toPolicy.getComponent().getClassName());
        assertTrue(first.isFinishing());

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, toPolicy).setup().get();
        policy.findViewById(R.id.btn_agree).performClick();
        assertEquals("1", new SettingHelper(app).GetSetting("policy"));
        Intent back = shadowOf(policy).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), back.getComponent().getClassName());

        FirstActivity again = Robolectric.buildActivity(FirstActivity.class, back).setup().get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
