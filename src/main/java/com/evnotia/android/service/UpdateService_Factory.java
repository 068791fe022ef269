/*
 * Creates UpdateService objects, which take no dependencies. Every create call returns the same
 * factory from the holder class, but each get constructs a separate UpdateService.
 */
package com.evnotia.android.service;

import dagger.internal.Factory;

public final class UpdateService_Factory implements Factory<UpdateService> {
  @Override
  public UpdateService get() {
    return newInstance();
  }

  public static UpdateService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UpdateService newInstance() {
    return new UpdateService();
  }

  private static final class InstanceHolder {
    private static final UpdateService_Factory INSTANCE = new UpdateService_Factory();
  }
}
