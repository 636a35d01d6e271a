/*
 * Fetches the remote configuration for the owner's app id on a background thread, feeds the
 * response into the shared config store, then copies the resulting upload and sync addresses onto
 * the owner. A 420 parse result or a missing response triggers exactly one more fetch. When the
 * owner then reports that a sync is due, an async upload starts and the periodic timer is
 * rescheduled. Any exception ends the thread quietly.
 */
package com.netease.mobsecurity.token;

import org.json.JSONObject;

public class ConfigFetchThread extends Thread {

    final TokenManager owner;
    public ConfigFetchThread(TokenManager instance) {
        owner = instance;
    }

    @Override
    public void run() {
        try {
            // build url
            String strUrl = String.format("", owner.appId);
            JSONObject result = RequestHelper.getJson(strUrl, 3);
            if (result != null) {
                // A 420 result from parsing means fetch once more and parse again.
                if (TokenManager.configStore.parseConfig(result) == 420) {
                    result = RequestHelper.getJson(strUrl, 3);
                    // parse
                    if (result != null) {
                        TokenManager.configStore.parseConfig(result);
                    }
                }
            } else {
                result = RequestHelper.getJson(strUrl, 3);
                if (result != null) {
                    TokenManager.configStore.parseConfig(result);
                }
            }
            // Copied even if both fetches failed, so the owner picks up whatever the store
            // currently holds.
            owner.uploadUrl = TokenManager.configStore.getUploadUrl();
            owner.serverUrl = TokenManager.configStore.getSyncUrl();
            if (owner.needsSync()) {
                owner.startAsyncUpload(); // 异步发送Token

                owner.scheduleTimer();    // 定时发送Token
            }
        } catch (Exception ignore) {
        }
    }
}
