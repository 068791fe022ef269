/*
 * Holds the class-name string that keys KeyModule's LazyClassKey entry, the same key BindsModule
 * uses.
 */
package com.evnotia.android.ui.screen.splash;

public final class SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.splash.SplashViewModel";

  static SplashViewModel keepFieldType;
}
