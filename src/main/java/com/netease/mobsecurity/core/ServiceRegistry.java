/*
 * Holds service objects in an eight-slot list filled once at construction. Slots 4, 5 and 6 get
 * the token store, cipher adapter and decryption processor, and every other slot stays null.
 */
package com.netease.mobsecurity.core;

import android.content.Context;

import com.netease.mobsecurity.core.cipher.CipherAdapter;
import com.netease.mobsecurity.core.decrypt.DecryptionProcessor;
import com.netease.mobsecurity.token.TokenProviderImpl;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {
  private Context context;
  private List<SecurityService> services;
  private static ServiceRegistry instance;
  public static int state = 0;
  public static int mode = 2;

  /**
   * Returns null for unfilled slots such as 0; an index outside 0 to 7 throws
   * IndexOutOfBoundsException.
   */
  public final SecurityService getService(int i) {
    return this.services.get(i);
  }

  public static ServiceRegistry getInstance(Context context) {
    return instance == null ? (instance = new ServiceRegistry(context)) : instance;
  }

  private ServiceRegistry(Context context) {
    this.context = context;
    this.initServices();
  }

  private void initServices() {
    // Pre-filling with nulls lets set() place services at fixed indices, since set on an empty
    // list would throw.
    this.services = new ArrayList<>(8);

    for(int i = 0; i < 8; ++i) {
      this.services.add(null);
    }
    this.services.set(5, new CipherAdapter(this.context));
    this.services.set(6, new DecryptionProcessor(this.context));
    this.services.set(4, new TokenProviderImpl(this.context));
  }
}
