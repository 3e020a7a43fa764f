/*
 * Robolectric tests of the message poll that WorkManager runs as the unique work lnw_noti. Before
 * each test, WorkManager starts through its startup provider, the active network gets validated
 * internet, the service points at the server that shopServer starts, and notifications are
 * allowed. Each test seeds the login preferences with a cookie and a fail count, starts polling
 * with testFireBaseDispatcher, then follows work ids, notifications and preferences through new
 * messages, repeated polls, failed and unreadable answers, and the dismissal receiver.
 */
package mike.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lnw.lnwshoplib.LnwHostTest;
import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.datatype.LoginPreferenceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

// WorkManager reads the time with System.currentTimeMillis: instrumented, it follows the looper's clock.
@Config(instrumentedPackages = "androidx.work")
public class LnwWorkerNotificationServiceTest extends LnwHostTest {
    /**
     * The same preference file that LnwNotiCancelReceiver writes last_msg_time to.
     */
    private SharedPreferences prefs;
    private NotificationManager notifications;

    /**
     * What Android does for the app's process: names it, starts the provider that the manifest
     * declares for WorkManager, and validates its network; and the user allows notifications.
     */
    @Before
    public void startWorkManager() throws Exception {
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        // Creates the startup provider under this authority, which starts WorkManager as the
        // manifest declares it.
        Robolectric.setupContentProvider(InitializationProvider.class, "lnw.lnwshoplib.androidx-startup");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network the internet and validated capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Static, and one test changes it, so it is set again before each test.
        LnwWorkerNotificationService.notificationsURL = shopServer();
        prefs = app.getSharedPreferences(LoginPreferenceType.class.toString(), 0);
        notifications = app.getSystemService(NotificationManager.class);
        // Without this permission no notification is posted, and the notification checks would
        // fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * A new process starts without WorkManager.
     */
    @After
    public void stopWorkManager() throws Exception {
        // These statics hold the WorkManager singletons and the startup initializer; clearing them
        // lets the next test's provider start a fresh WorkManager.
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(AppInitializer.class, "sInstance");
    }

    private WorkInfo work() throws Exception {
        // The first WorkInfo of the unique work; the tests see that a poll has finished when its
        // id changes.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("lnw_noti").get().get(0);
    }

    private static void addMessage(String cookie, String message) throws Exception {
        // Posts one message for the member named by the cookie in the query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(shopServer() + "/messages?_lnwaccs=" + cookie).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the answer sends the request and waits for it; closing it frees the connection.
        connection.getInputStream().close();
    }

    @Test
    public void newMessagesGiveOneNotification_aRepeatPollPostsNothing() throws Exception {
        // noti_fails starts at 3, and after a good answer the test expects 5, so a successful poll
        // sets the count to 5.
        prefs.edit().putString("cookie", "member-1").putInt("noti_fails", 3).commit();
        addMessage("member-1", "สินค้าของคุณจัดส่งแล้ว");
        addMessage("member-1", "ร้านค้าตอบคำถามของคุณ");
        // Starts the polling work.
        app.testFireBaseDispatcher();

        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Two new messages give one notification whose title counts them.
        assertEquals("คุณมี 2 ข้อความใหม่", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Newest first: the message added second is the first line.
        assertArrayEquals(new String[]{"ร้านค้าตอบคำถามของคุณ", "สินค้าของคุณจัดส่งแล้ว"},
                new String[]{lines[0].toString(), lines[1].toString()});
        assertEquals(MeMessageView.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The newest message id is stored as last_msg_time, and msg_last_amount holds how many
        // messages were shown, here 2.
        long newestId = prefs.getLong("last_msg_time", 0);
        assertEquals(2, prefs.getInt("msg_last_amount", 0));
        assertEquals(5, prefs.getInt("noti_fails", 0));

        // Right after a poll the next run is already enqueued.
        WorkInfo next = work();
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        // Waits for the next poll to run; with no newer message the same notification object
        // remains and last_msg_time does not change.
        waitFor(() -> !work().getId().equals(next.getId()));
        assertSame(notification, shadowOf(notifications).getAllNotifications().get(0));
        assertEquals(newestId, prefs.getLong("last_msg_time", 0));

        // stopAlertManager cancels the unique work, which the test then waits to see as CANCELLED.
        app.stopAlertManager();
        waitFor(() -> work().getState() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void failedAnswersCountDownAndThenClearTheCookie() throws Exception {
        // The server fails the answers for an unknown cookie, and each failed poll takes one off
        // noti_fails: 2 becomes 1 with the cookie kept.
        prefs.edit().putString("cookie", "unknown-member").putInt("noti_fails", 2).commit();
        app.testFireBaseDispatcher();
        waitFor(() -> prefs.getInt("noti_fails", 0) == 1);
        assertEquals("unknown-member", prefs.getString("cookie", null));

        // The next failure brings the count to 0 and removes the cookie; the work then ends as
        // SUCCEEDED without posting anything.
        waitFor(() -> prefs.getString("cookie", null) == null);
        assertEquals(0, prefs.getInt("noti_fails", -1));
        waitFor(() -> work().getState() == WorkInfo.State.SUCCEEDED);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void emptyAndUnreadableAnswersKeepPolling() throws Exception {
        prefs.edit().putString("cookie", "member-2").putInt("noti_fails", 3).commit();
        // No such page: the request fails and gives no body.
        LnwWorkerNotificationService.notificationsURL = shopServer() + "/missing";
        app.testFireBaseDispatcher();
        WorkInfo first = work();
        waitFor(() -> !work().getId().equals(first.getId()));
        // A request that gives no body counts as a failure, taking noti_fails from 3 to 2.
        assertEquals(2, prefs.getInt("noti_fails", 0));

        // The address page answers JSON without the JSONP wrapper.
        LnwWorkerNotificationService.notificationsURL = shopServer() + "/json/new_address?";
        WorkInfo second = work();
        waitFor(() -> !work().getId().equals(second.getId()));
        // An answer that is JSON without the wrapper keeps the cookie, so polling goes on.
        assertEquals("member-2", prefs.getString("cookie", null));
    }

    @Test
    public void dismissingTheNotificationStoresItsNewestId() {
        // Sends the broadcast that a dismissal would send, carrying 42 as the newest message id.
        app.sendBroadcast(new Intent(app, LnwNotiCancelReceiver.class)
                .setAction("notification_cancelled").putExtra("last_msg_time", 42L));
        // Idling the main looper delivers the broadcast, and the receiver commits 42 as
        // last_msg_time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, prefs.getLong("last_msg_time", 0));
    }
}
