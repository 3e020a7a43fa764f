package mike.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lnw.lnwshoplib.datatype.LoginPreferenceType;

/**
 * Hears the dismissal of the new-message notification and stores the newest message id it
 * showed, so that the next poll counts only newer messages.
 */
public class LnwNotiCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_cancelled".equals(intent.getAction())) {
            context.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE).edit()
                    .putLong("last_msg_time", intent.getLongExtra("last_msg_time", 0)).commit();
        }
    }
}
