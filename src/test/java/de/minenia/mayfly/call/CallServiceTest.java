/*
 * Starts CallService directly under Robolectric. With title and video extras it runs in the
 * foreground, and its ongoing notification on the calls channel opens MainActivity. It is typed
 * for microphone and camera, and it stops itself when its task is removed. Started with a null
 * intent, as on a restart by the system, it falls back to the title Mayfly and the microphone type
 * only.
 */
package de.minenia.mayfly.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import de.minenia.mayfly.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
  @Test
  public void videoCallRunsInForegroundWithMicrophoneAndCameraUntilTaskRemoved() {
    CallService service = Robolectric.buildService(CallService.class,
        new Intent().putExtra("title", "Anna").putExtra("video", true)).create().startCommand(0, 1).get();
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("calls", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
        service.getForegroundServiceType());
    service.onTaskRemoved(null);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void restartWithoutIntentIsAudioOnlyTitledMayfly() {
    CallService service = Robolectric.buildService(CallService.class, null).create().get();
    // onStartCommand is called by hand with a null intent, which the service must handle without
    // the title and video extras.
    service.onStartCommand(null, 0, 1);
    assertEquals("Mayfly", shadowOf(service).getLastForegroundNotification()
        .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
  }
}
