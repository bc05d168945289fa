/*
 * Drives native call handling for JS through the MfCall module. showIncoming makes a fresh random
 * token and posts a ring notification whose four buttons reopen MainActivity with an action, the
 * call id and that token. The resulting intent reaches handleIntent through onNewIntent or
 * takeLaunchAction. handleIntent checks the token, cancels the ring, emits MfCallAction to a
 * running JS instance and queues the action. startCall switches audio to communication mode, holds
 * a proximity wake lock for earpiece calls and starts CallService. endCall clears the token and
 * undoes each of these steps; ringtone and wake-lock references live on the module instance.
 */
package de.minenia.mayfly.call;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.minenia.mayfly.MainActivity;
import de.minenia.mayfly.R;

import java.security.SecureRandom;

/** Native calling: full-screen incoming call notification over the lock screen,
 *  hand-off of call actions to JS, a looping ringtone + vibration, proximity
 *  wake lock during audio calls, and a foreground "ongoing call" service. */
@SuppressWarnings("deprecation")
public class CallModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  /**
   * Channels are created once by ensureChannels, and Android keeps a channel's sound and
   * importance after creation, so changing those settings here only takes effect under a new id.
   */
  static final String CHANNEL_RING = "calls_ring";
  static final String CHANNEL_ONGOING = "calls";
  /**
   * showIncoming and cancelRing share this fixed id, so a new incoming call replaces the previous
   * ring notification instead of stacking.
   */
  static final int RING_ID = 4712;
  /**
   * An intent counts as a call action only if it carries this extra; handleIntent removes it once
   * the intent is handled.
   */
  static final String EXTRA_ACTION = "mayfly_call_action";
  static final String EXTRA_CALL = "mayfly_call_id";
  static final String EXTRA_TOKEN = "mayfly_call_token";
  // Per-process secret stamped onto the ring notification's intents; only
  // intents carrying the current token are acted on.
  private static volatile String ringToken;
  /**
   * Last accepted action and call id, held until takeLaunchAction returns them; a newer action
   * overwrites one that was not taken.
   */
  private String pendingAction;
  private String pendingCall;
  private Ringtone ringtone;
  private PowerManager.WakeLock proximity;

  /**
   * Reads the volatile token once into a local so the null check and the comparison see the same
   * value even if endCall clears it meanwhile. Returns false while no ring is active (token null),
   * for a null intent, or when the action extra is missing.
   */
  public static boolean isRing(Intent intent) {
    String token = ringToken;
    return intent != null && token != null && intent.hasExtra(EXTRA_ACTION)
        && token.equals(intent.getStringExtra(EXTRA_TOKEN));
  }

  /**
   * Builds a 32-character lowercase hex string from 16 random bytes, two digits per byte, e.g.
   * byte 0x0a becomes "0a".
   */
  private static String newToken() {
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  public CallModule(ReactApplicationContext context) {
    super(context);
    // Registering here lets onNewIntent receive intents delivered to an already running activity.
    context.addActivityEventListener(this);
  }

  private void handleIntent(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_ACTION)) return;
    boolean mine = isRing(intent);
    String action = intent.getStringExtra(EXTRA_ACTION);
    String callId = intent.getStringExtra(EXTRA_CALL);
    // Always consume the action so it is not handled twice. Only act on it if
    // it's from our own ring notification.
    intent.removeExtra(EXTRA_ACTION);
    intent.removeExtra(EXTRA_TOKEN);
    if (!mine) return;

    // The user acted on the ring notification, so it is removed before the action is reported.
    cancelRing(getReactApplicationContext());
    // Deliver live to JS if it is running; also queue it for takeLaunchAction.
    if (getReactApplicationContext().hasActiveReactInstance()) {
      WritableMap event = Arguments.createMap();
      event.putString("action", action);
      event.putString("callId", callId);
      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("MfCallAction", event);
    }
    pendingAction = action;
    pendingCall = callId;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
    handleIntent(intent);
  }

  /**
   * Covers cold start: onNewIntent is not called for the intent that created the activity, so that
   * intent is read from getIntent(). handleIntent strips its action extra, so a repeated call
   * resolves null unless a newer action was queued. The queued pair is handed out once as {action,
   * callId} and then cleared.
   */
  @ReactMethod
  public void takeLaunchAction(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity != null) handleIntent(activity.getIntent());
    if (pendingAction == null) {
      promise.resolve(null);
      return;
    }
    WritableMap out = Arguments.createMap();
    out.putString("action", pendingAction);
    out.putString("callId", pendingCall);
    pendingAction = null;
    pendingCall = null;
    promise.resolve(out);
  }

  @ReactMethod
  public void startRinging() {
    // Stopping first keeps repeated calls from stacking ringtones or vibration loops.
    stopRinging();
    Context ctx = getReactApplicationContext();
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // The ringtone plays only in normal ringer mode; vibration below runs in normal and vibrate
    // modes, and also when AudioManager is unavailable.
    if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
      // Falls back to the system default ringtone when the user's actual ringtone URI is null.
      if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ringtone = RingtoneManager.getRingtone(ctx, uri);
      if (ringtone != null) {
        // Looping needs API 28; on older devices the ringtone plays once, while vibration keeps
        // repeating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        ringtone.play();
      }
    }
    if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
      Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null && v.hasVibrator()) {
        // Waits 0 ms, vibrates 700 ms, pauses 900 ms, the same pattern as the ring channel.
        long[] pattern = {0, 700, 900};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // repeat=0: keep repeating the pattern until cancelled.
          v.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
          v.vibrate(pattern, 0);
        }
      }
    }
  }

  @ReactMethod
  public void stopRinging() {
    // Exceptions from stop are swallowed and the reference is cleared in all cases, so stopRinging
    // can run when nothing is ringing.
    if (ringtone != null) {
      try { ringtone.stop(); } catch (Exception ignored) {}
      ringtone = null;
    }
    Vibrator v = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    if (v != null) v.cancel();
  }

  /**
   * Does nothing below API 26, where channels don't exist. Each channel is created only if
   * missing. The ring channel is high importance with ringtone sound and vibration; the ongoing
   * channel is low importance with its sound cleared.
   */
  static void ensureChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    if (nm.getNotificationChannel(CHANNEL_RING) == null) {
      NotificationChannel ring = new NotificationChannel(
          CHANNEL_RING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
      ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      ring.enableVibration(true);
      ring.setVibrationPattern(new long[]{0, 700, 900});
      ring.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      nm.createNotificationChannel(ring);
    }
    if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
      NotificationChannel ongoing = new NotificationChannel(
          CHANNEL_ONGOING, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
      ongoing.setSound(null, null);
      nm.createNotificationChannel(ongoing);
    }
  }

  /**
   * The request codes 1 to 4 must differ: PendingIntents match on the intent without its extras,
   * and FLAG_UPDATE_CURRENT would otherwise make every button carry the last action. ringToken is
   * read when the intent is built, so showIncoming sets it first.
   */
  private static PendingIntent open(Context ctx, String action, String callId, int code) {
    return PendingIntent.getActivity(ctx, code,
        new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_ACTION, action)
            .putExtra(EXTRA_CALL, callId)
            .putExtra(EXTRA_TOKEN, ringToken),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @ReactMethod
  public void showIncoming(String callId, String title, String body, String answerLabel, String declineLabel) {
    Context ctx = getReactApplicationContext();
    ensureChannels(ctx);
    // A new token per call makes intents from earlier ring notifications fail isRing. The
    // notification dismisses itself after 50000 ms.
    ringToken = newToken();
    Notification n = new NotificationCompat.Builder(ctx, CHANNEL_RING)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .setAutoCancel(true)
        .setTimeoutAfter(50000)
        .setContentIntent(open(ctx, "open", callId, 1))
        .setFullScreenIntent(open(ctx, "open", callId, 2), true)
        .addAction(0, declineLabel, open(ctx, "decline", callId, 3))
        .addAction(0, answerLabel, open(ctx, "answer", callId, 4))
        .build();
    // FLAG_INSISTENT repeats the notification sound until the notification is cancelled or the
    // shade is opened.
    n.flags |= Notification.FLAG_INSISTENT;
    // Posting can throw SecurityException (e.g. notification permission
    // revoked); showing no notification beats crashing.
    try {
      NotificationManagerCompat.from(ctx).notify(RING_ID, n);
    } catch (SecurityException ignored) {}
  }

  /**
   * Static so handleIntent and other callers can cancel the ring with only a context.
   */
  static void cancelRing(Context ctx) {
    NotificationManagerCompat.from(ctx).cancel(RING_ID);
  }

  @ReactMethod
  public void cancelIncoming() {
    cancelRing(getReactApplicationContext());
  }

  /**
   * Enables the proximity lock only for audio-only earpiece calls, e.g. video=false and
   * speaker=false gives near=true. The title and video flag go to CallService for its notification
   * and foreground type.
   */
  @ReactMethod
  public void startCall(String title, boolean video, boolean speaker) {
    Context ctx = getReactApplicationContext();
    stopRinging();
    cancelRing(ctx);
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      am.setSpeakerphoneOn(speaker);
    }
    setProximity(!video && !speaker);
    Intent svc = new Intent(ctx, CallService.class)
        .putExtra("title", title).putExtra("video", video);
    try {
      ContextCompat.startForegroundService(ctx, svc);
    } catch (Exception ignored) {
      // Starting the foreground service can fail; the call goes on without
      // the ongoing-call notification.
    }
  }

  @ReactMethod
  public void setSpeaker(boolean on, boolean video) {
    AudioManager am = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    if (am != null) am.setSpeakerphoneOn(on);
    // Same rule as startCall: turning the speaker on, or a video call, releases the proximity
    // lock.
    setProximity(!video && !on);
  }

  /**
   * A lock is acquired only when none is held, so repeated true calls keep a single lock. The
   * timeout of 4*60*60*1000 = 14,400,000 ms (4 hours) releases it if endCall never runs. False
   * releases and clears it.
   */
  private void setProximity(boolean near) {
    Context ctx = getReactApplicationContext();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    if (near) {
      if (proximity == null && pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mayfly:call");
        proximity.acquire(4 * 60 * 60 * 1000L);
      }
    } else if (proximity != null) {
      try { proximity.release(); } catch (Exception ignored) {}
      proximity = null;
    }
  }

  private boolean deviceLocked() {
    KeyguardManager km = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    return km != null && km.isKeyguardLocked();
  }

  @ReactMethod
  public void isDeviceLocked(Promise promise) {
    promise.resolve(deviceLocked());
  }

  @ReactMethod
  public void relock() {
    // Drop the show-when-locked / turn-screen-on flags, and if the device is
    // locked, send the task to the back.
    Activity activity = getCurrentActivity();
    if (activity == null) return;
    // Window flags and task moves are done on the UI thread, while React methods run on a
    // background thread.
    activity.runOnUiThread(() -> {
      try {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older devices only get the move
        // to the back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(false);
          activity.setTurnScreenOn(false);
        }
        if (deviceLocked()) activity.moveTaskToBack(true);
      } catch (Exception ignored) {
      }
    });
  }

  @ReactMethod
  public void endCall() {
    Context ctx = getReactApplicationContext();
    // Clearing the token first makes isRing reject intents from a ring notification that are still
    // in flight.
    ringToken = null;
    relock();
    stopRinging();
    cancelRing(ctx);
    setProximity(false);
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      am.setSpeakerphoneOn(false);
      am.setMode(AudioManager.MODE_NORMAL);
    }
    // Stops CallService, which removes the ongoing-call notification.
    ctx.stopService(new Intent(ctx, CallService.class));
  }

  /**
   * These no-op methods are required by NativeEventEmitter in JS for a module that emits events
   * such as MfCallAction.
   */
  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(double count) {}

  @Override
  public String getName() {
    return "MfCall";
  }
}
