package lnw.lnwshoplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Robolectric starts it from the manifest. Robolectric makes a new LnwApplication for
 * each test but keeps the static state of the library classes, which a new process would not
 * have: resetProcessState puts it back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LnwHostTest {
    protected LnwApplication app;
    private static String shopServerURL;

    @Before
    public void getApp() {
        app = (LnwApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetProcessState() throws Exception {
        resetGlideTag();
        FirebaseApp.clearInstancesForTest();
        LnwApplication.yourAppURL = null;
        LnwApplication.yourAppID = null;
        LnwApplication.certificates.clear();
    }

    /**
     * Runs onCreate again, as a new process of the app would.
     */
    protected void restartApp() throws Exception {
        resetGlideTag();
        app.onCreate();
    }

    private static void resetGlideTag() throws Exception {
        clearStatic(ViewTarget.class, "tagId");
    }

    protected static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds while background
     * threads work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * The stand-in server, started once as the README says, on a free loopback port; it stops
     * with the tests.
     */
    public static String shopServer() throws Exception {
        if (shopServerURL == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            shopServerURL = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
        }
        return shopServerURL;
    }
}
