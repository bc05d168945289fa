// Stand-in for React Native's ReactViewManager (see README): the manager of ReactViewGroup views.
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ViewManager;

public abstract class ReactViewManager extends ViewManager<ReactViewGroup> {}
