/*
 * Application subclass that holds the shop app's shared state: session cookie, login flag, user
 * and shop data, and a derived device ID. onCreate picks one crash/analytics backend from whether
 * the static yourAppURL is set, restores the saved cookie and login flag, and loads bundled X.509
 * certificates. setUserData and clearUserData make the same backend choice. Device ID reading is
 * gated on runtime permissions: getDeviceID asks for them, and handlePermissionResult takes the
 * grant results and calls getDeviceID again. onTerminate writes the cookie and login flag back to
 * the same preferences file that onCreate reads.
 */
package lnw.lnwshoplib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.SugarApp;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.UserData;
import lnw.lnwshoplib.interfaces.BasicCall;

import mike.utils.LnwWorkerNotificationService;
import mike.utils.SentryUtil;
import mike.utils.YourAppColors;

import org.json.JSONArray;

public class LnwApplication extends SugarApp {
    public static final String NOTI_KEY = "lnw_noti" ;
    public static final String regisKillCart = "cart";
    /**
     * Free-form static map; setTestVals is the only writer shown.
     */
    public static Map<String, Object> testVals = new HashMap<String, Object>() ;
    public static String yourAppID = null ;
    public static String yourAppURL = null ;
    public static int yourAppLogo = -1;
    public static YourAppColors yourAppBarColor = null;

    public static int requestCodeLoginView = 2;
    public static int requestCodeFavoriteView = 3;
    public static int requestCodeProductSubView = 4;
    public static int requestCodeProductView = 5;
    public static int requestCodeCategoryView = 6;
    public static int requestCodeProductFullView = 7;
    public static int requestCodeCartBasketView = 11;
    public static int requestCodeOrderSelectShopView = 17;
    public static int requestCodeOrderDetailView = 19;
    public static int requestCodeInformBankView = 21;
    public static int requestCodeInformPayView = 22;
    public static int requestCodeCommentEdit = 31;
    public static int requestCodeCouponView = 32;

    public static String comeInWith = "" ;

    public static String AppName = "LnwShopAndroid";
    public static String AppPureName = "LnwShop";
    public static int notiMinute = 5 ;
    public ShopData yourAppShopData = null;
    public int activeActivity = 0 ;
    public String lnwCookie = null;
    public Boolean loginStatus = false;
    public UserData userData = null;
    public int currentTab = 2;
    public JSONArray msgs = null;
    /**
     * Null or empty until readDeviceID succeeds; getDeviceID treats any non-empty value as final
     * and returns at once.
     */
    public String deviceID = null;
    public ArrayList<Activity> shopProductStack = new ArrayList<>();
    public HashMap<Integer, HashMap<String, Object>> activityResource = new HashMap<Integer, HashMap<String, Object>>();
    public HashMap<String, Object> tempVar = new HashMap<String, Object>();
    static public View riskView = null;
    final LnwApplication self = this;
    public Boolean isSearchProduct = false;
    public ShopData currentShop = null;
    final static ScheduledExecutorService cookieRefresher =  Executors.newSingleThreadScheduledExecutor() ;
    Future<?> future;
    public static final int REQUEST_READ_PHONE_STATE = 110;
    private Tracker mTracker;

    /**
     * Builds the Analytics tracker lazily on first call and returns the same instance afterwards;
     * synchronized so two threads cannot both create one. onCreate calls it only when yourAppURL
     * is null.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The local dispatch period is in seconds, so 30 * 60 = 1800 batches hits every half
            // hour.
            int DISPATCH_PERIOD_30_MINUTES = 30 * 60;
            analytics.setLocalDispatchPeriod(DISPATCH_PERIOD_30_MINUTES);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            // Dry run while a debugger is attached, so debugging sessions do not send hits.
            analytics.setDryRun(Debug.isDebuggerConnected());
            mTracker = analytics.newTracker(getString(R.string.analytic_id));
        }
        return mTracker;
    }


    public void setCurrentShop(ShopData shop){
       // Stores whatever ShopData.getNewShopData returns for the argument, not the passed
       // reference.
       currentShop = ShopData.getNewShopData(shop);
    }

    /**
     * Removes only the first favourite whose shopID matches. Breaking straight after the remove
     * avoids the index shift a continued loop would hit. userData must be non-null here.
     */
    public void removeFavShopByID(String id){
        for(int i = 0; i<userData.favShops.size(); i++){
            if(userData.favShops.get(i).shopID.equals(id)){
                userData.favShops.remove(i);
                break;
            }
        }


    }

    public void loopLnwCookie(){
    }

    public void stopLnwCookie(){
        if(future!=null)
            future.cancel(true);
    }

    @Override
    public void onCreate() {

        // FireBase Analytic
        if(yourAppURL==null)
        {
            FirebaseApp.initializeApp(getApplicationContext());
            getDefaultTracker();
        }
        else
        {
            Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/7",
                    new AndroidSentryClientFactory(this));
            Sentry.getContext().setUser(SentryUtil.getGuestUser());
            Sentry.getContext().addTag("yourapp_name", AppPureName);
            Sentry.getContext().addTag("yourapp_url", yourAppURL);
            Sentry.getContext().addTag("yourapp_id", yourAppID);
        }

        // The preferences file name is the string form of the LoginPreferenceType class.
        // onTerminate must use the same name for the saved cookie and status to come back here.
        SharedPreferences prefs = getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
        lnwCookie = prefs.getString("cookie", null);
        loginStatus = prefs.getBoolean("status", false) ;

         super.onCreate();


        loadSSLCertificates();


        // Glide keeps its request on views under this tag ID, so it does not take over the views'
        // default tag.
        ViewTarget.setTagId(R.id.glide_tag);

        // Builds the fixed shop record from the static URL and ID, so those statics must be set
        // before onCreate runs.
        if(yourAppURL!=null){
            yourAppShopData = new ShopData(yourAppURL);
            yourAppShopData.shopID = yourAppID;
        }

    }


    public void testFireBaseDispatcher(){
        LnwWorkerNotificationService.reScheduleWithJob(null,getApplicationContext());
    }


    /**
     * Returns at once if the ID is already known. Otherwise it reads the ID only when phone-state
     * and camera permissions are granted, plus both storage permissions below Android R. Failing
     * that, it asks for permissions with REQUEST_READ_PHONE_STATE, and the host activity is
     * expected to pass the result to handlePermissionResult.
     */
    public void getDeviceID(Activity act) throws SecurityException{

        if(deviceID!=null && !deviceID.equals(""))
            return;

        int perD = ContextCompat.checkSelfPermission(act.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) ;
        int perC = ContextCompat.checkSelfPermission(act.getApplicationContext(), Manifest.permission.CAMERA) ;
        int perS = ContextCompat.checkSelfPermission(act.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ;
        int perSWrite = ContextCompat.checkSelfPermission(act.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
        if(perD == PackageManager.PERMISSION_GRANTED && perC ==  PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || (perS ==  PackageManager.PERMISSION_GRANTED && perSWrite == PackageManager.PERMISSION_GRANTED))) {
            try {
                readDeviceID(act);
            } catch (Exception e) {

                // readDeviceID threw despite the granted permissions, so the user is told the
                // device ID could not be read and asked to allow it. deviceID stays null.
                new AlertDialog.Builder(act)
                        .setMessage("ไม่สามารถอ่านไอดีเครื่องได้ กรุณาอณุญาติสิทธิ์การอ่านไอดีเครื่อง " )
                        .setPositiveButton(act.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

            }
        }else {
            // The requested-permission order fixes the grant-result indexes that
            // handlePermissionResult checks: 0 phone state, 1 camera, 2 read storage.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_READ_PHONE_STATE);
            else
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA},
                        REQUEST_READ_PHONE_STATE);
        }

    }

    /**
     * Hashes two identifiers into one UUID. A hardware ID is read from TelephonyManager below
     * Android O. From O on, getUniqueID is tried first, with the IMEI as fallback. The second
     * identifier is Settings.Secure.ANDROID_ID.
     */
    private void readDeviceID(Context context) throws SecurityException {

        final String tmDevice, androidId;

        String deviceId = "";
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            // String concatenation turns a null result into the text "null", so tmDevice is never
            // null.
            deviceId = ""+((TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }else{
            deviceId = getUniqueID();

            if(deviceId==null) {
                deviceId = "" + ((TelephonyManager) getBaseContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            }
        }

        tmDevice = "" + deviceId;
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Each String.hashCode int is widened to a long for one half of the UUID. For example,
        // hashes 1 and -1 give the bits 0x1 and 0xFFFFFFFFFFFFFFFF. The result is stable for the
        // same inputs but not unique across devices.
        UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());
        deviceID = deviceUuid.toString();
    }

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /**
     * Asks MediaDrm, opened with WIDEVINE_UUID, for its device-unique-ID property and formats the
     * bytes with Arrays.toString, e.g. "[12, -3, 7]". Any exception yields null, which sends
     * readDeviceID to its IMEI fallback.
     */
    private static String getUniqueID() {
        String id = null;
        try {
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wvId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wvDrm.release();
            id = Arrays.toString(wvId);
        } catch (Exception e) {
            // Failed to get unique ID. Device might not have a DRM framework
            id = null;
        }

        return id;
    }

    public void stopAlertManager() {

                // Cancels the schedule kept by LnwWorkerNotificationService for this context.
                LnwWorkerNotificationService.stopSchedule(this);

    }

    @Override
    public void onTerminate() {

        // The Android platform does not call onTerminate on production devices, so this save may
        // never run there.
        cookieRefresher.shutdown();
        stopLnwCookie();

        SharedPreferences prefs = getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);

        // commit writes synchronously, so the values are stored before super.onTerminate returns.
        prefs.edit()
                .putBoolean("status", loginStatus)
                .putString("cookie", lnwCookie)
                .commit();
        super.onTerminate();
    }

    /**
     * grantResults follows the order requested in getDeviceID. Each denied entry adds a label and
     * an explanation line. For example, phone state and camera both denied gives a title of the
     * prefix, the device-ID label, "และ", then the camera label, with both reasons stacked in the
     * message. With no denials it reads the device ID and runs call. When isStrict is set,
     * pressing OK calls getDeviceID again, which asks for the permissions again. An empty
     * grantResults does nothing at all.
     */
    public static void handlePermissionResult(Activity act, int[] grantResults, BasicCall call, boolean isStrict) {
        LnwApplication app = (LnwApplication) act.getApplication();

        {
            if (grantResults.length > 0) {

                // Check Permissions Now
                boolean isError = false;
                ArrayList<String> errPer = new ArrayList<>();
                ArrayList<String> errMsg = new ArrayList<>();

                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    errPer.add("ไอดีเครื่อง");
                    errMsg.add("\nไอดีเครื่องจะถูกใช้ในการอ้างอิงผู้ใช้งาน");
                    isError = true;
                }
                if (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    errPer.add("กล้องภ่ายภาพ");
                    errMsg.add("\nกล้องถ่ายภาพจะถูกใช้เพื่ออัพโหลดเอกสารชำระเงิน");
                    isError = true;
                }
                // Only the pre-R request has a third entry, so on R and later the storage check
                // never fires. The fourth result, write storage, is not checked.
                if (grantResults.length > 2 && grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    errPer.add("ไฟล์");
                    errMsg.add("\nระบบจดจำร้านค้าและสินค้าล่าสุดจำเป็นต้องเข้าถึงไฟล์");
                    isError = true;
                }

                if (!isError) {
                    app.getDeviceID(act);
                    call.CallBack();
                } else {
                    String title = "กรุณาอนุญาตการเข้าถึง" ;
                    String msg = "";
                    for (int idx = 0; idx < errPer.size(); idx++) {
                        if (idx != 0)
                            title += "และ";
                        title += errPer.get(idx);
                        msg += errMsg.get(idx);
                    }
                    new AlertDialog.Builder(act, R.style.Theme_AppCompat_Dialog)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(act.getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (isStrict) {
                                                if (act != null) {
                                                    app.getDeviceID(act);
                                                }
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
            }
        }
    }

    public static void setTestVals(String key, Object val){
        testVals.put(key, val);
    }

    /**
     * Points crash reports at the signed-in user on whichever backend onCreate chose, then stores
     * the data. uData must be non-null.
     */
    public void setUserData(UserData uData){
        if(yourAppURL!=null){
            Sentry.getContext().setUser(new User(uData.user_id, uData.name,
                    null, uData.email
                ));
        }else{
            FirebaseCrashlytics.getInstance().setUserId(uData.user_id);
            FirebaseCrashlytics.getInstance().setCustomKey("userName", uData.name);
            FirebaseCrashlytics.getInstance().setCustomKey("userEmail", uData.email);
        }

        userData = uData;
    }

    /**
     * Swaps the crash-report user for a guest identity and clears the stored user.
     */
    public void clearUserData(){
        if(yourAppURL!=null){
            Sentry.getContext().setUser(SentryUtil.getGuestUser());
        }else {
            FirebaseCrashlytics.getInstance().setUserId("0");
            FirebaseCrashlytics.getInstance().setCustomKey("userName", "GUEST");
            FirebaseCrashlytics.getInstance().setCustomKey("userEmail", "");
        }
        userData = null;
    }

    /**
     * Filled by loadSSLCertificates with every bundled certificate that parses. Static, so it
     * lasts as long as the process.
     */
    public static ArrayList<SslCertificate> certificates =  new ArrayList<>();


    private static final int[] CERTIFICATES = {R.raw.blog_lnw};

    /**
     * Each raw resource is parsed on its own. A non-X.509 or unreadable certificate is logged and
     * skipped without stopping the rest, and both streams are closed in finally. Only a failure to
     * get the X.509 factory abandons the whole load.
     */
    private void loadSSLCertificates() {
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (final int id : CERTIFICATES) {
                final InputStream inputStream = getResources().openRawResource(id);
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                try {
                    try {
                        final Certificate certificate = cf.generateCertificate(bufferedInputStream);
                        if (certificate instanceof X509Certificate) {
                            final X509Certificate x509Certificate = (X509Certificate) certificate;
                            final SslCertificate sslCertificate = new SslCertificate(x509Certificate);

                            certificates.add(sslCertificate);
                        } else {
                            Log.w("lnwshop", "Wrong Certificate format: " + id);
                        }
                    } catch (CertificateException e) {
                        Log.w("lnwshop", "Cannot read certificate: " + id);
                    }
                } finally {
                    try {
                        bufferedInputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }
}
