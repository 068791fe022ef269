/*
 * Builds a RelayRepository for Dagger from a single EvnoTiaApi provider. get resolves that
 * provider and passes the result straight to the constructor through newInstance, while create
 * only stores the provider.
 */
package com.evnotia.android.domain.repository;

import com.evnotia.android.data.remote.api.EvnoTiaApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RelayRepository_Factory implements Factory<RelayRepository> {
  private final Provider<EvnoTiaApi> apiProvider;

  public RelayRepository_Factory(Provider<EvnoTiaApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RelayRepository get() {
    return newInstance(apiProvider.get());
  }

  public static RelayRepository_Factory create(Provider<EvnoTiaApi> apiProvider) {
    return new RelayRepository_Factory(apiProvider);
  }

  public static RelayRepository newInstance(EvnoTiaApi api) {
    return new RelayRepository(api);
  }
}
