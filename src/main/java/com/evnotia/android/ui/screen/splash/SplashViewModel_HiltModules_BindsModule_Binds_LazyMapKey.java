/*
 * Holds the class-name string that keys BindsModule's LazyClassKey binding of SplashViewModel.
 */
package com.evnotia.android.ui.screen.splash;

public final class SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.splash.SplashViewModel";

  static SplashViewModel keepFieldType;
}
