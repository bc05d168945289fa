// Stand-in for React Native's ReactActivity (see README): the activity that hosts the app. It
// becomes the current activity of the app's context and hands new intents and activity results on
// to the context's ActivityEventListeners.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends AppCompatActivity {
  protected String getMainComponentName() {
    return null;
  }

  private ReactApplicationContext context() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context().setCurrentActivity(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    context().onNewIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    context().onActivityResult(this, requestCode, resultCode, data);
  }
}
