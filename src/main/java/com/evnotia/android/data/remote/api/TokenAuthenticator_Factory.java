/*
 * Dagger factory that builds a TokenAuthenticator from a SessionManager and an ApiProvider. It
 * stores providers rather than values, so both dependencies are resolved only when get() runs,
 * session manager first. Each get() returns a new authenticator. The static create() wraps
 * existing providers, while newInstance() skips providers and takes ready instances directly.
 */
package com.evnotia.android.data.remote.api;

import com.evnotia.android.data.local.SessionManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenAuthenticator_Factory implements Factory<TokenAuthenticator> {
  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<ApiProvider> apiProvider;

  public TokenAuthenticator_Factory(Provider<SessionManager> sessionManagerProvider,
      Provider<ApiProvider> apiProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public TokenAuthenticator get() {
    return newInstance(sessionManagerProvider.get(), apiProvider.get());
  }

  public static TokenAuthenticator_Factory create(Provider<SessionManager> sessionManagerProvider,
      Provider<ApiProvider> apiProvider) {
    return new TokenAuthenticator_Factory(sessionManagerProvider, apiProvider);
  }

  public static TokenAuthenticator newInstance(SessionManager sessionManager,
      ApiProvider apiProvider) {
    return new TokenAuthenticator(sessionManager, apiProvider);
  }
}
