/*
 * Dagger factory that builds a DeviceFingerprintCollector from a Context obtained through a
 * Provider. The provider is read only when get() runs, and get() delegates to newInstance, so each
 * call yields a new collector and nothing is cached here.
 */
package com.evnotia.android.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceFingerprintCollector_Factory implements Factory<DeviceFingerprintCollector> {
  private final Provider<Context> contextProvider;

  public DeviceFingerprintCollector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceFingerprintCollector get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceFingerprintCollector_Factory create(Provider<Context> contextProvider) {
    return new DeviceFingerprintCollector_Factory(contextProvider);
  }

  public static DeviceFingerprintCollector newInstance(Context context) {
    return new DeviceFingerprintCollector(context);
  }
}
