/*
 * Keeps a call running as a foreground service with an ongoing-call notification;
 * CallModule.startCall starts it and endCall stops it. Each start rebuilds the notification from
 * the title and video extras and declares microphone, plus camera for video calls, as the
 * foreground-service type.
 */
package de.minenia.mayfly.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.minenia.mayfly.MainActivity;
import de.minenia.mayfly.R;

/** Foreground service that shows the ongoing-call notification for the
 *  duration of a call. */
public class CallService extends Service {
  static final int ID = 4713;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    CallModule.ensureChannels(this);
    // A null intent falls back to the default title "Mayfly" and an audio-only call.
    String title = intent != null ? intent.getStringExtra("title") : null;
    boolean video = intent != null && intent.getBooleanExtra("video", false);
    Intent open = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    Notification n = new NotificationCompat.Builder(this, CallModule.CHANNEL_ONGOING)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title != null ? title : "Mayfly")
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(PendingIntent.getActivity(this, 5, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .build();
    // startForeground can throw (e.g. missing foreground-service permission);
    // stop the service instead of crashing.
    try {
      // On API 30 and up the type is passed explicitly: microphone always, camera only when video
      // is true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
        startForeground(ID, n, type);
      } else {
        startForeground(ID, n);
      }
    } catch (Exception ignored) {
      stopSelf();
    }
    // The system does not recreate the service if it kills the process; a new call starts it
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Stop when the app is swiped away from recents.
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
