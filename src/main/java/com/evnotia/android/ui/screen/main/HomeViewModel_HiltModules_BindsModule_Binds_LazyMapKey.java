/*
 * Holds HomeViewModel's class name as the lazy map key string for BindsModule's binding.
 */
package com.evnotia.android.ui.screen.main;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.main.HomeViewModel";

  static HomeViewModel keepFieldType;
}
