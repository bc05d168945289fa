/*
 * Runs the whole app once under Robolectric and prints what JS would see. It builds MainActivity
 * and gets a JsSide for its application, then uses it to list the native modules and view
 * managers, read the MayflyApp constants, and call MfCall and MfMediaTools. The ring flow depends
 * on its order. showIncoming posts the notification the answer button is taken from. That button's
 * intent is then delivered to the running activity. takeLaunchAction is called twice, so the
 * output shows what a repeated take returns.
 */
package de.minenia.mayfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.facebook.react.bridge.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): Android starts MainApplication from the manifest and launches MainActivity;
 * then this does JS's part and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    JsSide js = JsSide.of(main.get().getApplication());
    // Prints every event the native side emits to JS, such as the MfCallAction produced when the
    // answer intent arrives below.
    js.addListener((event, data) -> System.out.println("event " + event + " " + data));
    System.out.println("modules " + js.modules() + ", view managers " + js.viewManagers());
    System.out.println("MayflyApp constants " + js.constants("MayflyApp"));

    js.call("MfCall", "showIncoming", "call-1", "Anna", "is calling", "Answer", "Decline");
    NotificationManager nm = main.get().getSystemService(NotificationManager.class);
    // get(0) relies on the ring being the only notification posted so far in this run.
    Notification ring = shadowOf(nm).getAllNotifications().get(0);
    System.out.println("ring notification '" + ring.extras.getCharSequence(Notification.EXTRA_TITLE)
        + "', actions " + ring.actions[0].title + " / " + ring.actions[1].title);
    // The answer button's intent reaches the running MainActivity.
    main.newIntent(shadowOf(ring.actions[1].actionIntent).getSavedIntent());
    System.out.println("over the lock screen " + shadowOf(main.get()).getShowWhenLocked()
        + ", takeLaunchAction " + js.call("MfCall", "takeLaunchAction").value()
        + ", then " + js.call("MfCall", "takeLaunchAction").value());
    // endCall removes the ring, releases the call's wake lock and stops CallService, as
    // CallModuleTest checks.
    js.call("MfCall", "endCall");

    // The file to hash comes from the "file" system property and defaults to README.md relative to
    // the working directory. The hash is resolved asynchronously, so its promise is awaited with a
    // bound of 10_000.
    String file = System.getProperty("file", "README.md");
    System.out.println("sha256File " + file + " "
        + js.call("MfMediaTools", "sha256File", file).await(10_000));
  }
}
