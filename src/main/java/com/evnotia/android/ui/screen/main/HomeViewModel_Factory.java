/*
 * Builds HomeViewModel instances from six providers: AuthRepository, RelayRepository,
 * GameRepository, SessionManager, EvnoTiaApi and UpdateService. create only stores the providers.
 * get resolves all six in that order on each call and hands them to newInstance, which calls the
 * HomeViewModel constructor. The view model receives the repositories together with the same kinds
 * of session manager and API those repositories take. Whether it sees the very same SessionManager
 * and EvnoTiaApi objects as the repositories depends on how those bindings are scoped.
 */
package com.evnotia.android.ui.screen.main;

import com.evnotia.android.data.local.SessionManager;
import com.evnotia.android.data.remote.api.EvnoTiaApi;
import com.evnotia.android.domain.repository.AuthRepository;
import com.evnotia.android.domain.repository.GameRepository;
import com.evnotia.android.domain.repository.RelayRepository;
import com.evnotia.android.service.UpdateService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<RelayRepository> relayRepositoryProvider;

  private final Provider<GameRepository> gameRepositoryProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<EvnoTiaApi> apiProvider;

  private final Provider<UpdateService> updateServiceProvider;

  public HomeViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<RelayRepository> relayRepositoryProvider,
      Provider<GameRepository> gameRepositoryProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<EvnoTiaApi> apiProvider,
      Provider<UpdateService> updateServiceProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.relayRepositoryProvider = relayRepositoryProvider;
    this.gameRepositoryProvider = gameRepositoryProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.apiProvider = apiProvider;
    this.updateServiceProvider = updateServiceProvider;
  }

  @Override
  public HomeViewModel get() {
    // The argument order must match newInstance and the constructor. All six parameter types
    // differ, so a swapped order fails to compile rather than silently mixing values.
    return newInstance(authRepositoryProvider.get(), relayRepositoryProvider.get(), gameRepositoryProvider.get(), sessionManagerProvider.get(), apiProvider.get(), updateServiceProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<RelayRepository> relayRepositoryProvider,
      Provider<GameRepository> gameRepositoryProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<EvnoTiaApi> apiProvider,
      Provider<UpdateService> updateServiceProvider) {
    return new HomeViewModel_Factory(authRepositoryProvider, relayRepositoryProvider, gameRepositoryProvider, sessionManagerProvider, apiProvider, updateServiceProvider);
  }

  /**
   * Static, so a HomeViewModel can also be built directly from values already in hand, bypassing
   * the providers.
   */
  public static HomeViewModel newInstance(AuthRepository authRepository,
      RelayRepository relayRepository, GameRepository gameRepository,
      SessionManager sessionManager, EvnoTiaApi api, UpdateService updateService) {
    return new HomeViewModel(authRepository, relayRepository, gameRepository, sessionManager, api, updateService);
  }
}
