package com.melmerel.mpserver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.melmerel.twins.MainActivity;
import com.melmerel.twins.R;

/**
 * Holds the current notification and publishes it when any message is handled. Callers build it
 * with show, then post a message to apply it.
 */
public class ServiceNotifier extends Handler
{

   private NotificationManager mNM;
   private Notification notification;
   private Service service;
   private boolean suppressed = false;
   private final String channelId;
   private final String channelName;

   ServiceNotifier(Service service) {
      this.service = service;
      mNM = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
      channelId = service.getPackageName() + ".mp";
      channelName = service.getString(R.string.app_name);
      // require channel for API 26+
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         createChannel();
      }
   }

   /**
    * The annotation silences the lint check. The constructor calls this only on API 26 and above.
    */
   @SuppressLint("NewApi")
   private void createChannel() {
      // Lights and vibration are off at channel level.
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      mNM.createNotificationChannel(notificationChannel);
   }

   public void suppress() {
      suppressed = true;
   }

   /**
    * Builds and stores a notification without posting it. It also clears suppression, so the next
    * handled message shows it.
    */
   public void show(String message, String action, int defaults, int flags, Uri uri) {
      // The PendingIntent to launch our activity if the user selects this notification
      CharSequence appName = service.getResources().getString(R.string.multiplayer_service);
      Intent intent = new Intent(service, MainActivity.class);
      intent.setAction(action);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The intent action is part of PendingIntent identity, so each action gets its own.
      // FLAG_UPDATE_CURRENT refreshes one that already exists.
      PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
         intent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Set the info for the views that show in the notification panel (on its channel from API 26).
      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
         ? new Notification.Builder(service, channelId) : new Notification.Builder(service);
      notification = builder
         // the status icon
         .setSmallIcon(R.drawable.notification)
         // the time stamp
         .setWhen(System.currentTimeMillis())
         // the label of the entry
         .setContentTitle(appName)
         // the content of the entry
         .setContentText(message)
         // the intent to send when the entry is clicked
         .setContentIntent(contentIntent)
         // default sound, vibration and lights
         .setDefaults(defaults)
         // set the sound to play
         .setSound(uri)
         .build();

      // Replaces all flags set by the builder.
      notification.flags = flags;

      suppressed = false;
   }

   /**
    * The next handled message cancels the notification.
    */
   public void clear() {
      notification = null;
   }

   public Notification getNotification() {
      return notification;
   }

   @Override
   public void handleMessage(Message msg) {
      // Uses the same id as startForeground in MultiplayerService, so this updates the foreground
      // notification. A null or suppressed notification cancels it instead.
      if (notification != null && !suppressed) {
         mNM.notify(R.string.multiplayer_service, notification);
      }
      else {
         mNM.cancel(R.string.multiplayer_service);
      }
   }
}
