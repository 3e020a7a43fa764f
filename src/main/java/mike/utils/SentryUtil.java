package mike.utils;

import io.sentry.event.User;

public class SentryUtil {
    /**
     * The user of crash reports while nobody is signed in: id "0", name "GUEST", no email.
     */
    public static User getGuestUser() {
        return new User("0", "GUEST", null, "");
    }
}
