/*
 * Wraps doSync as a Callable so that waitAndSync can run it in a FutureTask and limit how long it
 * waits for the status code.
 */
package com.netease.mobsecurity.token;

import java.util.concurrent.Callable;

public class UploadCallable implements Callable<Integer> {

    final TokenManager owner;

    public UploadCallable(TokenManager instance) {
        owner = instance;
    }

    @Override
    public Integer call() throws Exception {
        return owner.doSync();
    }
}
