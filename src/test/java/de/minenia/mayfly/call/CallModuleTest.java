/*
 * Exercises MfCall through JsSide against Robolectric's notification, audio, vibrator, power and
 * keyguard services. Each test starts a JsSide whose emitted events are collected in events.
 * ring() posts the incoming-call notification and returns the saved intent of one of its buttons.
 * Tests then deliver that intent to MainActivity either as a new intent or as its launch intent.
 * The tests show that only an intent of the latest ring that arrives before endCall is acted on.
 * Its action is emitted once and handed out by takeLaunchAction once.
 */
package de.minenia.mayfly.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import com.facebook.react.bridge.JsSide;

import de.minenia.mayfly.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private final ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
  private final List<Object> events = new ArrayList<>();
  private JsSide js;

  @Before
  public void startJs() {
    js = JsSide.of(app);
    js.addListener((name, data) -> events.add(name + " " + data));
    // Declares the proximity screen-off wake lock level supported before any call starts; tests
    // that expect startCall to hold a proximity lock rely on this.
    shadowOf(app.getSystemService(PowerManager.class))
        .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
  }

  /** Rings as JS does and returns the intent of the given button (0 decline, 1 answer). */
  private Intent ring(String callId, int button) {
    js.call("MfCall", "showIncoming", callId, "Anna", "is calling", "Answer", "Decline");
    // RING_ID is the id the ring notification is posted under. Action 0 is Decline and action 1 is
    // Answer, as the first test checks on the titles and extras.
    return shadowOf(shadowOf(nm).getNotification(CallModule.RING_ID).actions[button].actionIntent)
        .getSavedIntent();
  }

  private Object take() {
    // value() reads the call's result straight away, without awaiting a promise.
    return js.call("MfCall", "takeLaunchAction").value();
  }

  private PowerManager.WakeLock proximity() {
    // Returns the most recently created wake lock. The proximity test reads null from it while no
    // lock has been created in that test.
    return ShadowPowerManager.getLatestWakeLock();
  }

  @Test
  public void showIncomingPostsFullScreenRingThatCancelIncomingRemoves() {
    js.call("MfCall", "showIncoming", "c1", "Anna", "is calling", "Answer", "Decline");
    Notification n = shadowOf(nm).getNotification(CallModule.RING_ID);
    assertEquals("calls_ring", n.getChannelId());
    assertEquals("notification_icon", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("calls_ring").getImportance());
    assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Ongoing keeps the ring from being swiped away, and insistent repeats its sound until it is
    // cancelled.
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertNotNull(n.fullScreenIntent);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    Intent answer = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
    assertEquals(Arrays.asList("open", "answer", "c1"), Arrays.asList(open.getStringExtra(CallModule.EXTRA_ACTION),
        answer.getStringExtra(CallModule.EXTRA_ACTION), answer.getStringExtra(CallModule.EXTRA_CALL)));
    // The token must be 32 lowercase hex digits, that is 128 bits, and it is set per ring on the
    // button intents.
    assertTrue(answer.getStringExtra(CallModule.EXTRA_TOKEN).matches("[0-9a-f]{32}"));
    assertEquals("Decline", n.actions[0].title.toString());

    js.call("MfCall", "cancelIncoming");
    assertNull(shadowOf(nm).getNotification(CallModule.RING_ID));
  }

  @Test
  public void answerReachingRunningMainActivityIsEmittedShownOverLockAndTakenOnce() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // Answer delivered to an already running activity: MainActivity shows over the lock screen,
    // the module emits MfCallAction, the ring notification is removed, and the action is kept for
    // one take.
    main.newIntent(ring("c1", 1));
    assertTrue(shadowOf(main.get()).getShowWhenLocked());
    assertTrue(shadowOf(main.get()).getTurnScreenOn());
    assertEquals(Arrays.asList("MfCallAction {action=answer, callId=c1}"), events);
    assertNull(shadowOf(nm).getNotification(CallModule.RING_ID));
    assertEquals(Map.of("action", "answer", "callId", "c1"), take());
    // A second take returns null, so JS receives the action once.
    assertNull(take());
  }

  @Test
  public void declineThatColdStartsMainActivityIsTakenFromTheLaunchIntent() {
    // Cold start: the decline intent is the launch intent, so MainActivity.onCreate checks it for
    // the lock-screen flags and the action is still taken once.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, ring("c2", 0)).setup().get();
    assertTrue(shadowOf(main).getShowWhenLocked());
    assertEquals(Map.of("action", "decline", "callId", "c2"), take());
    assertNull(take());
  }

  @Test
  public void intentsOfAnEarlierRingOrAfterEndCallAreConsumedAndIgnored() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // A copy of c1's answer intent is kept, and then c2 rings over it, so c1's intent becomes
    // stale before it is delivered.
    Intent stale = new Intent(ring("c1", 1));
    ring("c2", 1);
    main.newIntent(stale);
    // The stale intent's extras are removed even though it is ignored. Because isRing rejects it,
    // MainActivity does not show over the lock screen.
    assertFalse(stale.hasExtra(CallModule.EXTRA_ACTION));
    assertFalse(shadowOf(main.get()).getShowWhenLocked());
    // Ignoring the stale answer leaves c2's ring posted.
    assertNotNull(shadowOf(nm).getNotification(CallModule.RING_ID));

    Intent late = ring("c3", 1);
    // endCall between ringing and delivery makes c3's answer inert: no event is emitted and take
    // returns null.
    js.call("MfCall", "endCall");
    main.newIntent(late);
    assertTrue(events.isEmpty());
    assertNull(take());
  }

  @Test
  public void ringingVibratesInItsPatternUnlessSilentAndStopEndsIt() throws Exception {
    File file = new File(app.getCacheDir(), "ring.ogg");
    // A one-byte file is enough, because ShadowMediaPlayer is given this source's media info below
    // (1000 ms duration, 0 preparation delay).
    Files.write(file.toPath(), new byte[] {0});
    Uri tone = Uri.fromFile(file);
    RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // With a nonzero ring volume in normal ringer mode, the first startRinging both plays the tone
    // and vibrates.
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

    js.call("MfCall", "startRinging");
    // Pattern: 0 ms delay, 700 ms on, 900 ms off. A repeat index of 0 loops the pattern from its
    // start until stopped.
    assertArrayEquals(new long[] {0, 700, 900}, vibrator.getPattern());
    assertEquals(0, vibrator.getRepeat());
    assertTrue(vibrator.isVibrating());
    // The ringtone makes its player anew when it is given its audio attributes: the last one plays.
    MediaPlayer played = players.get(players.size() - 1);
    assertTrue(played.isPlaying());
    assertTrue(played.isLooping());
    js.call("MfCall", "stopRinging");
    assertFalse(vibrator.isVibrating());
    assertFalse(played.isPlaying());
    // The number of players made so far, so the vibrate-mode step can show that no new player is
    // created.
    int made = players.size();

    // In vibrate mode, ringing vibrates without making a player; in silent mode (below), it does
    // neither.
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    js.call("MfCall", "startRinging");
    assertTrue(vibrator.isVibrating());
    assertEquals(made, players.size());
    js.call("MfCall", "stopRinging");

    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    js.call("MfCall", "startRinging");
    assertFalse(vibrator.isVibrating());
  }

  @Test
  public void startCallStopsRingingSwitchesAudioHoldsProximityAndStartsService() {
    ring("c1", 1);
    js.call("MfCall", "startRinging");
    // With both flags false this is an ear-held audio call: ringing stops, the ring is removed,
    // audio switches to communication mode with the speaker off, and the proximity lock is held.
    js.call("MfCall", "startCall", "Anna", false, false);
    assertFalse(vibrator.isVibrating());
    assertNull(shadowOf(nm).getNotification(CallModule.RING_ID));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    assertTrue(proximity().isHeld());
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), service.getComponent().getClassName());
    // The service intent carries the title that CallService shows in its foreground notification.
    assertEquals("Anna", service.getStringExtra("title"));
  }

  @Test
  public void proximityLockOnlyForEarHeldAudioCallsAndFollowsTheSpeaker() {
    // With the second flag set no proximity lock is created. With the third flag set the speaker
    // is on, and again no lock is created.
    js.call("MfCall", "startCall", "Anna", true, false);
    assertNull(proximity());
    js.call("MfCall", "startCall", "Anna", false, true);
    assertTrue(audio.isSpeakerphoneOn());
    assertNull(proximity());

    // Turning the speaker off acquires the proximity lock, and turning it back on releases that
    // same lock.
    js.call("MfCall", "setSpeaker", false, false);
    assertFalse(audio.isSpeakerphoneOn());
    PowerManager.WakeLock lock = proximity();
    assertTrue(lock.isHeld());
    js.call("MfCall", "setSpeaker", true, false);
    assertTrue(audio.isSpeakerphoneOn());
    assertFalse(lock.isHeld());
  }

  @Test
  public void lockStateIsReportedAndRelockSendsTheShownTaskBack() throws Exception {
    KeyguardManager km = app.getSystemService(KeyguardManager.class);
    // isDeviceLocked resolves its promise with the keyguard's locked state, false by default and
    // true after the shadow is set locked.
    assertEquals(false, js.call("MfCall", "isDeviceLocked").await(1000));
    shadowOf(km).setKeyguardLocked(true);
    assertEquals(true, js.call("MfCall", "isDeviceLocked").await(1000));

    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.newIntent(ring("c1", 1));
    // After a ring was shown over the lock screen, relock clears showWhenLocked and turnScreenOn
    // and moves the task to the back.
    js.call("MfCall", "relock");
    assertFalse(shadowOf(main.get()).getShowWhenLocked());
    assertFalse(shadowOf(main.get()).getTurnScreenOn());
    assertTrue(shadowOf(main.get()).isTaskMovedToBack());
  }

  @Test
  public void endCallRestoresAudioReleasesLockAndStopsService() {
    ring("c1", 1);
    js.call("MfCall", "startCall", "Anna", false, false);
    // The lock is kept now, so it can be checked after endCall releases it.
    PowerManager.WakeLock lock = proximity();
    js.call("MfCall", "endCall");
    assertNull(shadowOf(nm).getNotification(CallModule.RING_ID));
    assertFalse(lock.isHeld());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(CallService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
