package mike.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.LnwApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MikeUtils {
    /**
     * Passed for a size or an icon: keep what is there, or take the default.
     */
    public static final int defaultValue = -999;

    public static void mikeHandleError(Exception e, String message) {
        Log.e("mike", message, e);
    }

    public static String getPaths(Context context, SaveSerialToFile.SerialMode mode) {
        return context.getFilesDir().getAbsolutePath() + "/" + mode;
    }

    /**
     * Rewrites a date from one SimpleDateFormat pattern to another; an unreadable date is returned
     * as it is.
     */
    public static String changeDateString(String date, String fromFormat, String toFormat) {
        try {
            return new SimpleDateFormat(toFormat, Locale.US).format(new SimpleDateFormat(fromFormat, Locale.US).parse(date));
        } catch (ParseException e) {
            mikeHandleError(e, "change date string fail " + date);
            return date;
        }
    }

    public static void DeleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                DeleteRecursive(child);
        }
        file.delete();
    }

    public static Serializable getNewResource(Intent intent, String key) {
        return intent.getSerializableExtra(key);
    }

    public static String getNewApiURL(ShopData shopData) {
        return shopData.url;
    }

    /**
     * The query string of an API call: the login cookie and the time.
     */
    public static String getCookieWithTime(LnwApplication app) {
        return "_lnwaccs=" + app.lnwCookie + "&time=" + new Date().getTime();
    }

    /**
     * Parses an answer of the API; no answer, or text that is not JSON, throws JSONException.
     * The callers here pass alertOnError false.
     */
    public static JSONObject mikeReadJson(String json, Context context, boolean alertOnError) throws JSONException {
        return new JSONObject(json == null ? "" : json);
    }

    public static void showAlert(AlertDialog dialog) {
        dialog.show();
    }

    public static ProgressDialog getProgressDialog(Context context, String message) {
        return ProgressDialog.show(context, null, message, true);
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int convertDip2Pixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the width and height of the view; defaultValue keeps the one it has.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != defaultValue)
            params.width = width;
        if (height != defaultValue)
            params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * @param margins left, top, right, bottom in pixels
     */
    public static void setMargin(View view, int[] margins) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        view.setLayoutParams(params);
    }

    /**
     * Dims the view while it is pressed.
     */
    public static void setClickEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;
                v.setAlpha(pressed ? 0.5f : 1f);
                return false;
            }
        });
    }

    /**
     * Posts one notification that lists the lines. Tapping it starts onTap; dismissing it
     * broadcasts onDismiss. icon is a drawable id, or defaultValue for the standard chat icon.
     */
    public static void showNotification(Context context, int id, int icon, String title, String[] lines,
                                        Intent onTap, Intent onDismiss) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(LnwApplication.NOTI_KEY, "ข้อความใหม่",
                    NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : lines)
            style.addLine(line);
        onTap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        manager.notify(id, new NotificationCompat.Builder(context, LnwApplication.NOTI_KEY)
                .setSmallIcon(icon == defaultValue ? android.R.drawable.stat_notify_chat : icon)
                .setContentTitle(title)
                .setContentText(lines[0])
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, onTap, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, id, onDismiss, flags))
                .build());
    }
}
