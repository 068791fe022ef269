/*
 * Builds AuthRepository instances for Dagger from three providers: the EvnoTiaApi, the
 * SessionManager and the DeviceFingerprintCollector. create only stores the providers, so nothing
 * is resolved until an AuthRepository is requested. get then resolves each provider in that order
 * and passes the values to newInstance, which calls the constructor directly.
 */
package com.evnotia.android.domain.repository;

import com.evnotia.android.data.local.DeviceFingerprintCollector;
import com.evnotia.android.data.local.SessionManager;
import com.evnotia.android.data.remote.api.EvnoTiaApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<EvnoTiaApi> apiProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<DeviceFingerprintCollector> deviceFingerprintCollectorProvider;

  public AuthRepository_Factory(Provider<EvnoTiaApi> apiProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<DeviceFingerprintCollector> deviceFingerprintCollectorProvider) {
    this.apiProvider = apiProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.deviceFingerprintCollectorProvider = deviceFingerprintCollectorProvider;
  }

  @Override
  public AuthRepository get() {
    // Nothing is cached here, so each call builds a new AuthRepository unless the binding that
    // uses this factory is scoped.
    return newInstance(apiProvider.get(), sessionManagerProvider.get(), deviceFingerprintCollectorProvider.get());
  }

  public static AuthRepository_Factory create(Provider<EvnoTiaApi> apiProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<DeviceFingerprintCollector> deviceFingerprintCollectorProvider) {
    return new AuthRepository_Factory(apiProvider, sessionManagerProvider, deviceFingerprintCollectorProvider);
  }

  /**
   * Static, so code that already holds the three dependencies can build a repository without going
   * through the providers.
   */
  public static AuthRepository newInstance(EvnoTiaApi api, SessionManager sessionManager,
      DeviceFingerprintCollector deviceFingerprintCollector) {
    return new AuthRepository(api, sessionManager, deviceFingerprintCollector);
  }
}
