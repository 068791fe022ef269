/*
 * Builds the application's singleton dependency graph through an ApplicationComponentManager and
 * injects the EvnoTiaApp subclass from it. onCreate injects before calling super.onCreate, so the
 * subclass's fields are filled before any startup code after that point. The injected flag keeps a
 * second call to hiltInternalInject from injecting again.
 */
package com.evnotia.android;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class that Hilt's Gradle plugin would put under EvnoTiaApp: it owns the singleton
 * component and injects the application once, before onCreate runs.
 */
public abstract class Hilt_EvnoTiaApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The lambda builds the component with this Application as its context module; the manager holds
   * the result, and generatedComponent() reads it from there.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerEvnoTiaApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_EvnoTiaApp.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((EvnoTiaApp_GeneratedInjector) generatedComponent()).injectEvnoTiaApp(UnsafeCasts.<EvnoTiaApp>unsafeCast(this));
    }
  }
}
