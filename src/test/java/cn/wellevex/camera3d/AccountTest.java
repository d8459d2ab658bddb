package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static String newTel() {
        return "13" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    @Test
    public void registerStoresTheNewUserAndRefusesATakenTel() {
        String tel = newTel();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_tel)).setText(tel);
        ((EditText) screen.findViewById(R.id.edt_password)).setText("secret");
        screen.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor("注册成功", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tel, StaticClass.tel);
        SettingHelper settings = new SettingHelper(RuntimeEnvironment.getApplication());
        assertEquals(StaticClass.userid, settings.GetSetting("userid"));
        assertEquals(tel, settings.GetSetting("tel"));
        assertTrue(screen.isFinishing());

        TestSupport.reset();
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.edt_tel)).setText(tel);
        ((EditText) again.findViewById(R.id.edt_password)).setText("other");
        again.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor("the server's reason", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", StaticClass.userid);
    }
}
