/*
 * Holds the same class-name key string, here for KeyModule's key-set entry.
 */
package com.evnotia.android.ui.screen.login;

public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
