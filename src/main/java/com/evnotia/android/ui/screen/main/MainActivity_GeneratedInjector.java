/*
 * Declares the method through which the dependency graph injects a MainActivity's members.
 */
package com.evnotia.android.ui.screen.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
