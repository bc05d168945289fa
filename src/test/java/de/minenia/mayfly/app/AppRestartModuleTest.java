/*
 * Checks the MayflyApp module through JsSide. Its constants must equal the version PackageManager
 * reports for the app. Its restart must start MainActivity in a new, cleared task and end the
 * process with status 0. The restart test installs a SecurityManager that turns System.exit into
 * an exception, so the test JVM keeps running, and it restores the previous manager in finally.
 */
package de.minenia.mayfly.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.react.bridge.JsSide;

import de.minenia.mayfly.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppRestartModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final JsSide js = JsSide.of(app);

  @Test
  public void versionConstantsReachJsAndMatchTheManifest() throws Exception {
    // The constants map must hold exactly these two entries, and the next lines read the same two
    // values from PackageManager, so module and manifest have to agree.
    assertEquals(Map.of("versionCode", 23, "versionName", "3.0.0"), js.constants("MayflyApp"));
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    assertEquals(23, info.versionCode);
    assertEquals("3.0.0", info.versionName);
  }

  @Test
  @SuppressWarnings("removal")
  public void restartRelaunchesTheLauncherInANewClearedTaskAndEndsTheProcess() {
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      // Permits every other permission check, including the one made when the previous manager is
      // set back in finally.
      @Override public void checkPermission(Permission permission) {}
      // The exit status goes into the message, so the assert can tell exit(0) from any other
      // status.
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      assertEquals("exit 0", assertThrows(SecurityException.class,
          () -> js.call("MayflyApp", "restart")).getMessage());
    } finally {
      System.setSecurityManager(before);
    }
    Intent relaunch = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking keeps only the two flags of interest, so any further flags the module adds do not
    // fail the comparison.
    assertEquals(flags, relaunch.getFlags() & flags);
  }
}
