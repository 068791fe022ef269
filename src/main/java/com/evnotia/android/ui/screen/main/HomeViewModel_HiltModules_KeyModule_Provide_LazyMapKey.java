/*
 * Holds the same class-name key string, here for KeyModule's key-set entry.
 */
package com.evnotia.android.ui.screen.main;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.main.HomeViewModel";

  static HomeViewModel keepFieldType;
}
