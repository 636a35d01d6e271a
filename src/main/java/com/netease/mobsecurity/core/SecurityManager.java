/*
 * Process-wide entry point that lazily builds one instance from a Context. That instance builds
 * the ServiceRegistry and initialises the shared CipherProvider. Callers then fetch services by
 * fixed registry slot: 5 for the cipher, 6 for decryption and 4 for the token store. Each service
 * is cast to its interface.
 */
package com.netease.mobsecurity.core;

import android.content.Context;

import com.netease.mobsecurity.core.cipher.CipherApi;
import com.netease.mobsecurity.core.loader.CipherProvider;
import com.netease.mobsecurity.core.loader.DefaultCipherProvider;
import com.netease.mobsecurity.core.decrypt.DecryptionTool;
import com.netease.mobsecurity.token.TokenProvider;

public class SecurityManager {
  private static volatile SecurityManager instance;
  private ServiceRegistry registry;
  private Context context;
  private static volatile CipherProvider cipherProvider;

  /**
   * Returns null when no instance exists yet and context is null, or when construction throws,
   * because the Throwable is swallowed and manager stays null. Once built, the first instance is
   * returned for any later context, even null.
   */
  public static SecurityManager getInstance(Context context) {
    SecurityManager manager = null;

    if (instance == null) {
      if (context == null) {
        return null;
      } else {
        try {
            synchronized (SecurityManager.class) {
              if (instance == null) {
                instance = new SecurityManager(context);
              }
            }
            manager = instance;
        }

        catch (Throwable ignored) {

        }
      }
    } else {
      manager = instance;
    }
    return manager;
  }

  private SecurityManager(Context context) {
    this.registry = ServiceRegistry.getInstance(context);
    this.context = context;

    getCipherProvider().init(context);
  }

  public static CipherProvider getCipherProvider() {
    if (cipherProvider == null) {
      cipherProvider = new DefaultCipherProvider();
    }
    return cipherProvider;
  }

  private SecurityService getService(int index) {
    return this.registry.getService(index);
  }

  public CipherApi getCipher() {
    return (CipherApi) this.getService(5);
  }

  public DecryptionTool getDecryptionTool() {
    return (DecryptionTool) this.getService(6);
  }

  public TokenProvider getStoreService() {
    return (TokenProvider)this.getService(4);
  }
}
