/*
 * Holds LoginViewModel's class name as the lazy map key string for BindsModule's binding.
 */
package com.evnotia.android.ui.screen.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evnotia.android.ui.screen.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
