/*
 * Uploads a provider token to the owner's upload URL on its own thread with a fixed timeout of 3.
 * A 200 reply sets the shared syncDone flag and records the next sync time. A 420 or a missing
 * reply leads to one retry with a freshly built token. Any exception ends the run silently.
 */
package com.netease.mobsecurity.token;

import org.json.JSONObject;

public class TokenUploadThread extends Thread {

    final TokenManager owner;

    public TokenUploadThread(TokenManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String token = "";
        try {
            // The token is built before the URL is resolved, so a provider failure exits through
            // the catch without sending any request.
            token = owner.generateToken();
            // 构造失败
            if (token == null) {
                return;
            }

            // 默认上传地址
            if (owner.uploadUrl.isEmpty()) {
                // The decoded URL is written back to the owner, so later uploads reuse it.
                owner.uploadUrl = TokenManager.configStore.xorDecrypt("", "");
            }

            JSONObject result = RequestHelper.postJson(
                    owner.uploadUrl,
                    token,
                    3);

            if (result != null) {
                int code = TokenManager.configStore.handleResponseCode(result);
                if (code == 200) {
                    // waitAndSync polls this flag before it runs its own server sync.
                    TokenManager.syncDone = true;
                    owner.updateSyncTime();
                } else if (code == 420) {
                    // Rebuilt rather than resent, so the retry carries a new counter, UUID and
                    // timestamp.
                    token = owner.generateToken();
                    result = RequestHelper.postJson(
                            owner.uploadUrl,
                            token,
                            3);
                    if (result != null && (TokenManager.configStore.handleResponseCode(result) == 200)) {
                        TokenManager.syncDone = true;
                        owner.updateSyncTime();
                    }
                }
            } else {
                // 无响应时重试一次
                token = owner.generateToken();
                if (token != null) {
                    result = RequestHelper.postJson(
                            owner.uploadUrl,
                            token,
                            3);
                    if (result != null) {
                        if (TokenManager.configStore.handleResponseCode(result) == 200) {
                            TokenManager.syncDone = true;
                            owner.updateSyncTime();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
