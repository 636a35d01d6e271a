/*
 * Runs a blocking token upload on the timer's thread whenever the owning manager reports that a
 * sync is due. It catches and prints exceptions, because an exception escaping a TimerTask would
 * stop the Timer.
 */
package com.netease.mobsecurity.token;

import java.util.TimerTask;

class SyncCheckTask extends TimerTask {
    final TokenManager owner;

    SyncCheckTask(TokenManager instance) {
        owner = instance;
    }

    @Override
    public void run() {
        try {
            if (owner.needsSync()) {
                owner.syncBlocking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
