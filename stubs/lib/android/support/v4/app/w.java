// Stand-in for the support library's notification helper: w.c is a notification builder that
// hands each setting on to android.app.Notification.Builder (with the channel on API 26+).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class w {
    private w() {
    }

    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** Small (status bar) icon. */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Time stamp. */
        public c a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        /** Default sound, vibration and lights flags. */
        public c b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
