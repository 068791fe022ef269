/*
 * Supplies the EvnoTiaApi binding to Dagger by pulling a Retrofit and an ApiProvider from their
 * providers and handing both to AppModule.INSTANCE.provideEvnoTiaApi. If that method returns null,
 * Preconditions fails at once instead of injecting the null.
 */
package com.evnotia.android.di;

import com.evnotia.android.data.remote.api.ApiProvider;
import com.evnotia.android.data.remote.api.EvnoTiaApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideEvnoTiaApiFactory implements Factory<EvnoTiaApi> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<ApiProvider> apiProvider;

  public AppModule_ProvideEvnoTiaApiFactory(Provider<Retrofit> retrofitProvider,
      Provider<ApiProvider> apiProvider) {
    this.retrofitProvider = retrofitProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public EvnoTiaApi get() {
    // Both providers are asked again on every call, so whether the Retrofit and ApiProvider are
    // shared depends on how those bindings are scoped.
    return provideEvnoTiaApi(retrofitProvider.get(), apiProvider.get());
  }

  public static AppModule_ProvideEvnoTiaApiFactory create(Provider<Retrofit> retrofitProvider,
      Provider<ApiProvider> apiProvider) {
    return new AppModule_ProvideEvnoTiaApiFactory(retrofitProvider, apiProvider);
  }

  public static EvnoTiaApi provideEvnoTiaApi(Retrofit retrofit, ApiProvider apiProvider) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideEvnoTiaApi(retrofit, apiProvider));
  }
}
