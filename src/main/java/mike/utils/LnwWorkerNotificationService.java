/*
 * Polls a notifications endpoint in the background and turns new messages into a system
 * notification. startWork loads the login cookie and the last seen message ID from shared
 * preferences, marks the work successful at once, and hands off to doMainWork, which sends an
 * asynchronous request. The response callback parses the reply, posts a notification when there
 * are newer IDs, and calls reScheduleWithJob to enqueue the next one-shot run. A failure count in
 * preferences is shared between the callback and setCookieNull, and polling ends once the cookie
 * is cleared. stopSchedule cancels the queued run under the same unique key.
 */
package mike.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class LnwWorkerNotificationService extends ListenableWorker {
    /**
     * This field is static, so it is shared by every worker instance in the process. It carries
     * the tick value that reScheduleWithJob grows from the params it is passed, and restarts at 4
     * when it is passed null.
     */
    static Data params;
    /**
     * The base of the notifications endpoint; a run or test points it at another server.
     */
    public static String notificationsURL = "https://notifications.example";

    /**
     * Login cookie read at start and sent with the request; setCookieNull sets it to null when the
     * failure budget runs out, which stops further rescheduling.
     */
    String lnwCookie;
    /**
     * Highest notification ID already shown, read from "last_msg_time"; it is 0 when none is
     * stored, so every fetched ID counts as new.
     */
    long lastMsgID;

    /**
     * Set in startWork; doMainWork and setCookieNull do nothing while it is still null.
     */
    SharedPreferences prefs;

    public LnwWorkerNotificationService(Context appContext,
                                        WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The future's result is the one set on the completer; the Boolean returned from
        // attachCompleter only labels the future and does not change that result.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) throws Exception {

                prefs = getApplicationContext().getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
                lnwCookie = prefs.getString("cookie", null);
                try {
                    lastMsgID = prefs.getLong("last_msg_time", 0);
                } catch (Exception e) {
                    prefs.edit().remove("last_msg_time");
                }

                // The poll answers through mikeHTTP and reschedules itself, so the work is done
                // once the poll is sent.
                completer.set(Result.success());
                // With no cookie the poll is not sent and nothing is rescheduled, so the chain of
                // runs ends here, though the failure count still drops by one.
                if (lnwCookie == null) {
                    setCookieNull();
                    return false;
                } else {
                    return doMainWork();
                }
            }
        });
    }

    private boolean  doMainWork() {
        if (prefs == null)
            return false;

        // Each request keeps the failure budget, 5 when there is none yet. setCookieNull counts it
        // down and clears the cookie once it reaches zero or below; a successful answer restarts
        // it at 5.
        prefs.edit().putLong("cookie_time", new Date().getTime()).putInt("noti_fails", prefs.getInt("noti_fails", 5)).commit();
        String url = notificationsURL + "/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs="+lnwCookie;
        Log.d("LnwNewNoti", ">>>>>>>>> request notifications");
        // onResponse runs after the request finishes, well after startWork reported success; every
        // path that keeps the cookie reschedules, while a cleared cookie ends polling.
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String result) {
                super.onResponse(result);

                // A reply of two characters or fewer counts as a failure; the poll is retried with
                // a larger tick unless that failure used up the budget.
                if (result == null || result.length() <= 2) {
                    Log.d("LnwNewNoti", "no result for noti message");
                    tryUntilLogout();
                    if (lnwCookie != null)
                        reScheduleWithJob(params, getApplicationContext());
                    return;
                }

                if (lnwCookie == null)
                    return;

                try {
                    // strip the JSONP wrapper around the JSON body
                    String json = result.substring(2, result.length() - 1);
                    JSONArray rootArray = new JSONArray();
                    JSONObject jObj = new JSONObject(json);

                    // A reply without a "success" key leaves rootArray empty, so it is handled as
                    // no new messages rather than as a failure.
                    if (!jObj.isNull("success"))
                        if (jObj.getBoolean("success")) {
                            // has logged in
                            prefs.edit().putInt("noti_fails", 5).commit();
                            if (!jObj.isNull("notifications")) {
                                rootArray = jObj.getJSONArray("notifications");
                            }
                        } else {
                            tryUntilLogout();

                            if (lnwCookie == null)
                                return;
                        }

                    int msgCount = 0;
                    long newestMsgID = 0;
                    // The list is read as newest first, and counting stops at the first ID not
                    // above lastMsgID. For example, with lastMsgID 100 and IDs 105, 103, 100, 98,
                    // msgCount is 2 and newestMsgID is 105.
                    for (int i = 0; i < rootArray.length(); i++) {

                        int id = Integer.valueOf(rootArray.getJSONObject(i).getString("notification_id"));
                        if (id <= lastMsgID)
                            break;

                        if (id > newestMsgID)
                            newestMsgID = id;

                        msgCount++;
                    }

                    if (msgCount > 0) {
                        prefs.edit().putInt("msg_last_amount", msgCount).putLong("last_msg_time", newestMsgID).commit();

                        // The first msgCount entries are the new ones, so their messages are shown
                        // in list order.
                        String[] msg = new String[msgCount];
                        for (int x=0; x<msgCount; x++) {
                            msg[x] = rootArray.getJSONObject(x).getString("message");
                        }

                        Intent intentToBeNotified = new Intent(getApplicationContext(), MeMessageView.class);
                        Intent cancelIntent = new Intent(getApplicationContext(), LnwNotiCancelReceiver.class);
                        cancelIntent.setAction("notification_cancelled");
                        // The cancel intent carries the first entry's ID, which is the newest
                        // under the newest-first order read above.
                        cancelIntent.putExtra("last_msg_time", Long.valueOf(rootArray.getJSONObject(0).getString("notification_id")));

                        MikeUtils.showNotification(getApplicationContext(), 0,
                                MikeUtils.defaultValue, "คุณมี " + msgCount + " ข้อความใหม่",
                                msg, intentToBeNotified, cancelIntent);

                        // New messages reset the tick to 4; the other branches pass the current
                        // params so the tick keeps growing.
                        reScheduleWithJob(null, getApplicationContext());
                    }else {
                        Log.d("LnwNewNoti", "no new notification");
                        reScheduleWithJob(params, getApplicationContext());
                    }
                } catch (Exception e) {
                    // A malformed reply, a non-numeric notification_id or a missing field lands
                    // here and is retried like an empty result, but without touching the failure
                    // budget.
                    MikeUtils.mikeHandleError(e, "lnwNotiService : parse noti message fail " + result);
                    reScheduleWithJob(params, getApplicationContext());
                }
            }
        }).execute(url);
        return true;
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Cancels the queued poll by the same unique name that reScheduleWithJob enqueues under.
     */
    public static void stopSchedule(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(LnwApplication.NOTI_KEY);
    }

    /**
     * Each call multiplies the stored tick by 4, so repeated misses give 4, 16, 64 and so on. The
     * int product wraps to 0 after 4^15 and then stays 0. The tick is only logged and passed as
     * input data, because the delay is a fixed 60 seconds.
     */
    public static void reScheduleWithJob(Data overrideParams, Context context) {
        Data.Builder builder = new Data.Builder();
        if (overrideParams != null)
            builder.putInt("currentTick", overrideParams.getInt("currentTick", 4) * 4);
        else
            builder.putInt("currentTick", 4);

        // Stored in the static field so the next run's callback can pass it back here; a fresh
        // process starts with null, and the tick restarts at 4.
        params = builder.build();

        Log.d("LnwNewNoti", "next noti " + params.getInt("currentTick", 4));
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The run waits 60 seconds and for a connected network; the backoff settings apply only if
        // a run asks to be retried.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LnwWorkerNotificationService.class)
                .setInputData(params)
                .setInitialDelay(60, TimeUnit.SECONDS)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                        TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();

        // REPLACE keeps at most one pending poll: a new request cancels any run still queued under
        // the same name.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(LnwApplication.NOTI_KEY, ExistingWorkPolicy.REPLACE, request);
    }

    private void tryUntilLogout() {
        // counts a failure; the cookie is cleared once no tries are left
        setCookieNull();
    }

    /**
     * Spends one unit of the noti_fails budget. Starting from 5, failures leave 4, 3, 2, 1, and
     * the fifth gives 0, which removes the stored cookie (putting null removes the key) and clears
     * the field. With no stored count, the default -1 yields -2 and clears the cookie at once.
     */
    private void setCookieNull() {
        if (prefs == null)
            return;

        int curFailNo = prefs.getInt("noti_fails", -1) - 1;
        if (curFailNo <= 0) {
            prefs.edit().putString("cookie", null).putInt("noti_fails", curFailNo).commit();
            lnwCookie = null;
        } else
            prefs.edit().putInt("noti_fails", curFailNo).commit();
    }
}
