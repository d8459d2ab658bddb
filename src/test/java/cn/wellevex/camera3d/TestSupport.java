package cn.wellevex.camera3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the screen tests: a clean start, waiting on worker threads, the stand-in's controls. */
final class TestSupport {

    private TestSupport() {
    }

    /** What the app holds between screens starts empty, and Logs writes through this test's app. */
    static void reset() {
        Logs.mContext = RuntimeEnvironment.getApplication();
        StaticClass.userid = "";
        StaticClass.tel = "";
        StaticClass.vip = "";
        StaticClass.supervip = "";
        StaticClass.effectdate = "";
        StaticClass.bitmapInfos = new HashMap<>();
    }

    /** Runs the main looper until the condition holds: the app's worker threads report through it. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the steps as with no network: every connection goes to a proxy that refuses it. */
    static void offline(Runnable steps) {
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            steps.run();
        } finally {
            ProxySelector.setDefault(normal);
        }
    }

    /** A test's own call to the billing stand-in: marks the flag paid (issuper "1": for good). */
    static void markPaid(String flag, String issuper) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://manage.payhub.example/stub/paid").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("flag=" + flag + "&issuper=" + issuper).getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) {
            fail("stand-in refused the paid mark");
        }
        conn.getInputStream().close();
    }
}
