/*
 * Tests of the process-wide services of LnwApplication: the login saved across a restart, the
 * crash-report user going to Sentry when yourAppURL is set and to Crashlytics when it is not,
 * favourite shops and the current shop, the single analytics tracker, and the device id with its
 * runtime permission flow. Static fields are set before restartApp, which reruns onCreate, and
 * LnwHostTest resets them after each test. The Crashlytics user is read by reflection on the
 * library's private fields.
 */
package lnw.lnwshoplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import io.sentry.Sentry;
import io.sentry.event.User;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.UserData;

import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LnwApplicationTest extends LnwHostTest {
    /**
     * READ_PHONE_STATE first, then CAMERA: the order in which both the requests and the grant
     * results are expected.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};

    @Test
    public void startReadsTheSavedLoginAndLoadsTheCertificate_terminateSavesTheLogin() throws Exception {
        // onCreate is expected to have started Firebase and loaded a certificate, the first one
        // being checked by its common name.
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals("blog.lnwshop.test", LnwApplication.certificates.get(0).getIssuedTo().getCName());
        // With yourAppURL null, no shop data is built for a shop's own app.
        assertNull(app.yourAppShopData);

        app.lnwCookie = "cookie-1";
        app.loginStatus = true;
        // onTerminate should save the cookie and the login status; clearing both in memory and
        // rerunning onCreate shows that they come back from storage.
        app.onTerminate();
        app.lnwCookie = null;
        app.loginStatus = false;
        restartApp();
        assertEquals("cookie-1", app.lnwCookie);
        assertTrue(app.loginStatus);
    }

    @Test
    public void startWithYourAppUrlUsesSentry_andTheUserGoesThere() throws Exception {
        // onCreate reads these static fields, so they must be set before restartApp; from them it
        // builds yourAppShopData and the Sentry tags.
        LnwApplication.yourAppURL = "http://127.0.0.1:9/shop";
        LnwApplication.yourAppID = "99";
        restartApp();
        assertEquals("http://127.0.0.1:9/shop", app.yourAppShopData.url);
        assertEquals("99", app.yourAppShopData.shopID);
        Map<String, String> tags = Sentry.getContext().getTags();
        assertEquals("LnwShop", tags.get("yourapp_name"));
        assertEquals("http://127.0.0.1:9/shop", tags.get("yourapp_url"));
        assertEquals("99", tags.get("yourapp_id"));

        UserData user = user();
        // setUserData keeps this very object, not a copy, and sets the Sentry user from its id,
        // name and email.
        app.setUserData(user);
        User sentryUser = Sentry.getContext().getUser();
        assertEquals("u1", sentryUser.getId());
        assertEquals("Somchai", sentryUser.getUsername());
        assertEquals("somchai@example.com", sentryUser.getEmail());
        assertSame(user, app.userData);

        // clearUserData drops userData and sets the guest user from SentryUtil, whose email is
        // empty.
        app.clearUserData();
        sentryUser = Sentry.getContext().getUser();
        assertEquals("0", sentryUser.getId());
        assertEquals("GUEST", sentryUser.getUsername());
        assertEquals("", sentryUser.getEmail());
        assertNull(app.userData);
    }

    @Test
    public void withoutYourAppUrlTheUserGoesToCrashlytics() throws Exception {
        app.setUserData(user());
        UserMetadata metadata = crashlyticsUser();
        assertEquals("u1", metadata.getUserId());
        assertEquals("Somchai", metadata.getCustomKeys().get("userName"));
        assertEquals("somchai@example.com", metadata.getCustomKeys().get("userEmail"));

        app.clearUserData();
        // metadata is the object read above, so these checks show that Crashlytics updates it in
        // place.
        assertEquals("0", metadata.getUserId());
        assertEquals("GUEST", metadata.getCustomKeys().get("userName"));
        assertEquals("", metadata.getCustomKeys().get("userEmail"));
        assertNull(app.userData);
    }

    @Test
    public void favouriteShopsLoseTheFirstMatchOnly_currentShopIsACopy() {
        app.userData = user();
        // Ids 1, 2, 1: the repeated id shows that removal stops at its first match.
        for (String id : new String[]{"1", "2", "1"}) {
            ShopData shop = new ShopData("http://127.0.0.1:9/" + id);
            shop.shopID = id;
            app.userData.favShops.add(shop);
        }
        // Only the first shop with id 1 goes, leaving 2 and then 1, in their old order.
        app.removeFavShopByID("1");
        assertEquals(2, app.userData.favShops.size());
        assertEquals("2", app.userData.favShops.get(0).shopID);
        assertEquals("1", app.userData.favShops.get(1).shopID);

        ShopData shop = app.userData.favShops.get(0);
        // setCurrentShop keeps another object with equal url and id, so later edits to the
        // favourite do not reach the current shop.
        app.setCurrentShop(shop);
        assertNotSame(shop, app.currentShop);
        assertEquals("2", app.currentShop.shopID);
        assertEquals(shop.url, app.currentShop.url);
    }

    @Test
    public void oneTrackerSendsTheTrackedEvents() {
        Tracker tracker = app.getDefaultTracker();
        // The tracker is made once and the same one is returned on each later call.
        assertSame(tracker, app.getDefaultTracker());
        assertEquals(app.getString(R.string.analytic_id), tracker.trackingId);

        MyAnalyticHelper.doTrack("label-1", MyAnalyticAction.click, MyAnalyticCategory.cart, app);
        // doTrack takes label, action and category in that order, and the hit maps each of those
        // names to its value.
        assertEquals(Map.of("label", "label-1", "action", "click", "category", "cart"), tracker.sentHits.get(0));
    }

    @Test
    public void deviceIdAsksForMissingPermissions_thenReadsAndKeepsTheId() {
        Activity activity = Robolectric.setupActivity(MeMessageView.class);
        // Without the permissions, getDeviceID asks for both with REQUEST_READ_PHONE_STATE and
        // leaves deviceID null.
        app.getDeviceID(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LnwApplication.REQUEST_READ_PHONE_STATE, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(app.deviceID);

        shadowOf(app).grantPermissions(PERMISSIONS);
        app.getDeviceID(activity);
        String id = app.deviceID;
        // The round trip through UUID.fromString checks that the id is a UUID in its canonical
        // text form.
        assertEquals(id, UUID.fromString(id).toString());
        // A new ANDROID_ID leaves deviceID as it was: once the id is read it is kept, not read
        // again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        app.getDeviceID(activity);
        assertEquals(id, app.deviceID);
    }

    @Test
    public void grantedPermissionsReadTheIdAndCallBack_anEmptyResultDoesNothing() {
        Activity activity = Robolectric.setupActivity(MeMessageView.class);
        int[] calls = {0};
        // An empty results array shows no dialog, requests nothing and does not run the callback,
        // so calls stays 0 until the next call.
        LnwApplication.handlePermissionResult(activity, new int[0], () -> calls[0]++, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Both granted: the callback runs once and the device id is read.
        LnwApplication.handlePermissionResult(activity, new int[]{granted, granted}, () -> calls[0]++, false);
        assertEquals(1, calls[0]);
        assertNotNull(app.deviceID);
    }

    @Test
    public void refusedPermissionsAreNamedInTheAlert_strictModeAsksAgain() {
        Activity activity = Robolectric.setupActivity(MeMessageView.class);
        int denied = PackageManager.PERMISSION_DENIED;
        int[] calls = {0};
        // Both refused with the last argument true: the alert names each refused permission on its
        // own line, the device id before the camera.
        LnwApplication.handlePermissionResult(activity, new int[]{denied, denied}, () -> calls[0]++, true);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("กรุณาอนุญาตการเข้าถึงไอดีเครื่องและกล้องภ่ายภาพ", title.getText().toString());
        assertEquals("\nไอดีเครื่องจะถูกใช้ในการอ้างอิงผู้ใช้งาน\nกล้องถ่ายภาพจะถูกใช้เพื่ออัพโหลดเอกสารชำระเงิน",
                message.getText().toString());

        // The positive button asks again for the same two permissions; idling the main looper runs
        // whatever the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // After a refusal the callback has not run.
        assertEquals(0, calls[0]);
    }

    private static UserData user() {
        UserData user = new UserData();
        user.user_id = "u1";
        user.name = "Somchai";
        user.email = "somchai@example.com";
        return user;
    }

    /**
     * Crashlytics keeps the user of its reports in its core's controller.
     */
    private static UserMetadata crashlyticsUser() throws Exception {
        // Follows the chain core, then controller, then userMetadata, all private fields of the
        // library.
        Object core = field(FirebaseCrashlytics.getInstance(), "core");
        return (UserMetadata) field(field(core, "controller"), "userMetadata");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so name
        // must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        // setAccessible lets the test read a private field.
        field.setAccessible(true);
        return field.get(owner);
    }
}
