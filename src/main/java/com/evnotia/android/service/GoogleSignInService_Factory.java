/*
 * Creates GoogleSignInService objects, which take no dependencies. create returns one shared
 * factory from the holder class, yet each get still builds a new service.
 */
package com.evnotia.android.service;

import dagger.internal.Factory;

public final class GoogleSignInService_Factory implements Factory<GoogleSignInService> {
  @Override
  public GoogleSignInService get() {
    return newInstance();
  }

  public static GoogleSignInService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GoogleSignInService newInstance() {
    return new GoogleSignInService();
  }

  private static final class InstanceHolder {
    private static final GoogleSignInService_Factory INSTANCE = new GoogleSignInService_Factory();
  }
}
