/*
 * Robolectric tests of the register, login and forgot-password screens. Each case fills the form
 * fields, clicks the button and waits for the toast the screen shows. It then checks StaticClass
 * and the stored settings. The register and login cases go to the server, so every registration
 * uses a fresh phone number.
 */
package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static String newTel() {
        // Builds an 11-digit number from "13" and the low nine digits of nanoTime, zero-padded, so
        // reruns seldom reuse a number the server already holds.
        return "13" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    private static RegisterActivity register(String tel, String password) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_tel)).setText(tel);
        ((EditText) screen.findViewById(R.id.edt_password)).setText(password);
        screen.findViewById(R.id.btn_register).performClick();
        return screen;
    }

    @Test
    public void registerStoresTheNewUserAndRefusesATakenTel() {
        String tel = newTel();
        RegisterActivity screen = register(tel, "secret");
        // The reply arrives on a worker thread, so the test polls for the toast instead of idling
        // the looper once.
        TestSupport.waitFor("注册成功", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tel, StaticClass.tel);
        SettingHelper settings = new SettingHelper(RuntimeEnvironment.getApplication());
        assertEquals(StaticClass.userid, settings.GetSetting("userid"));
        assertEquals(tel, settings.GetSetting("tel"));
        assertTrue(screen.isFinishing());

        // Reset between the two attempts so that the final userid check concerns the second
        // attempt only.
        TestSupport.reset();
        register(tel, "other");
        TestSupport.waitFor("the server's reason", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", StaticClass.userid);
    }

    private static LoginActivity login(String tel, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_tel)).setText(tel);
        ((EditText) screen.findViewById(R.id.edt_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    @Test
    public void loginWithTheRightPasswordStoresTheUserAndWrongOneShowsTheReason() {
        String tel = newTel();
        register(tel, "right");
        TestSupport.waitFor("注册成功", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // Kept to show that a later login restores the same userid the registration produced.
        String userid = StaticClass.userid;
        TestSupport.reset();

        LoginActivity wrong = login(tel, "wrong");
        TestSupport.waitFor("the server's reason", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", StaticClass.userid);
        // A refused login leaves the screen open for another try.
        assertFalse(wrong.isFinishing());

        LoginActivity right = login(tel, "right");
        TestSupport.waitFor("登录成功", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(userid, StaticClass.userid);
        assertEquals(tel, new SettingHelper(RuntimeEnvironment.getApplication()).GetSetting("tel"));
        assertTrue(right.isFinishing());
    }

    @Test
    public void loginTellsOfAFailedRequest() {
        // Inside offline the request cannot succeed, so the test waits for the screen's failure
        // toast.
        TestSupport.offline(() -> {
            login(newTel(), "right");
            TestSupport.waitFor("错误", () -> "错误".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("", StaticClass.userid);
    }

    @Test
    public void loginRefusesAnEmptyTelABadTelAndAnEmptyPasswordBeforeAnyRequest() {
        // Each row holds tel, password and the expected toast: an empty tel, two ten-digit numbers
        // rejected as wrong, and an empty password with a valid tel.
        String[][] cases = {{"", "x", "请输入手机号码"}, {"2345678901", "x", "请输入正确的手机号码"},
                {"1234567890", "x", "请输入正确的手机号码"}, {"13800000000", "", "请输入密码"}};
        for (String[] c : cases) {
            login(c[0], c[1]);
            // Idles the main looper so that anything the click posted has run before the toast is
            // read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // no "正在登录" dialog: the request never started
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void forgetSendsTheTextBySmsAndRefusesAnEmptyOne() {
        ForgetActivity screen = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        // With the password field empty, the screen only shows a toast and starts nothing.
        screen.findViewById(R.id.btn_sent).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.edt_password)).setText("newpass");
        screen.findViewById(R.id.btn_sent).performClick();
        // The SMS screen is only requested: Robolectric records the started intent rather than
        // launching an app.
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals("newpass", sms.getStringExtra("sms_body"));
    }
}
