/*
 * Dagger factory for ApiProvider, which takes no dependencies. The factory itself is one shared
 * instance, but get() constructs a new ApiProvider on every call.
 */
package com.evnotia.android.data.remote.api;

import dagger.internal.Factory;

public final class ApiProvider_Factory implements Factory<ApiProvider> {
  @Override
  public ApiProvider get() {
    return newInstance();
  }

  public static ApiProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ApiProvider newInstance() {
    return new ApiProvider();
  }

  /**
   * In this holder idiom INSTANCE is created only when create() first touches it, and JVM class
   * initialization makes that creation happen once even across threads.
   */
  private static final class InstanceHolder {
    private static final ApiProvider_Factory INSTANCE = new ApiProvider_Factory();
  }
}
