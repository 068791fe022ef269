/*
 * Builds GameRepository instances for Dagger from an EvnoTiaApi provider and a SessionManager
 * provider. get resolves both and passes them to newInstance, which calls the constructor.
 */
package com.evnotia.android.domain.repository;

import com.evnotia.android.data.local.SessionManager;
import com.evnotia.android.data.remote.api.EvnoTiaApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GameRepository_Factory implements Factory<GameRepository> {
  private final Provider<EvnoTiaApi> apiProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public GameRepository_Factory(Provider<EvnoTiaApi> apiProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.apiProvider = apiProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public GameRepository get() {
    // Each call produces a fresh GameRepository, with the api first and the session manager
    // second, matching the constructor.
    return newInstance(apiProvider.get(), sessionManagerProvider.get());
  }

  public static GameRepository_Factory create(Provider<EvnoTiaApi> apiProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new GameRepository_Factory(apiProvider, sessionManagerProvider);
  }

  public static GameRepository newInstance(EvnoTiaApi api, SessionManager sessionManager) {
    return new GameRepository(api, sessionManager);
  }
}
