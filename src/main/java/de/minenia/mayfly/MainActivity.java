package de.minenia.mayfly;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

import de.minenia.mayfly.call.CallModule;

/** The launcher; the ring notification's intents and the ongoing-call notification open it. */
public class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showOverLockScreen(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Asked before handing the intent on: CallModule consumes its extras.
    showOverLockScreen(intent);
    super.onNewIntent(intent);
  }

  /** A ring shows over the lock screen and turns the screen on; CallModule.relock undoes it. */
  private void showOverLockScreen(Intent intent) {
    if (CallModule.isRing(intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
  }
}
