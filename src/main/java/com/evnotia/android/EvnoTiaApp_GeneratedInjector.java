package com.evnotia.android;

/**
 * Generated entry point for Hilt members injection.
 *
 * <p>This generated interface specifies the entry point for injections into EvnoTiaApp.
 */
public interface EvnoTiaApp_GeneratedInjector {
  /**
   * Injects members into the given application instance; called once the singleton component
   * exists.
   */
  void injectEvnoTiaApp(EvnoTiaApp evnoTiaApp);
}
