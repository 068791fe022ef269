/*
 * Builds LoginViewModel instances from an AuthRepository provider and a GoogleSignInService
 * provider. create only stores the providers, so nothing is resolved until a view model is
 * requested. get then resolves both and passes them to newInstance, which calls the LoginViewModel
 * constructor. LoginViewModel_HiltModules places the resulting view model in the map that Hilt
 * uses to find view models by class.
 */
package com.evnotia.android.ui.screen.login;

import com.evnotia.android.domain.repository.AuthRepository;
import com.evnotia.android.service.GoogleSignInService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<GoogleSignInService> googleSignInServiceProvider;

  public LoginViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<GoogleSignInService> googleSignInServiceProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.googleSignInServiceProvider = googleSignInServiceProvider;
  }

  @Override
  public LoginViewModel get() {
    // The AuthRepository is resolved again on each call, so two view models share one repository
    // only if that binding is scoped.
    return newInstance(authRepositoryProvider.get(), googleSignInServiceProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<GoogleSignInService> googleSignInServiceProvider) {
    return new LoginViewModel_Factory(authRepositoryProvider, googleSignInServiceProvider);
  }

  public static LoginViewModel newInstance(AuthRepository authRepository,
      GoogleSignInService googleSignInService) {
    return new LoginViewModel(authRepository, googleSignInService);
  }
}
