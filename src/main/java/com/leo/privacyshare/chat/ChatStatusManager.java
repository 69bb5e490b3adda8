package com.leo.privacyshare.chat;

import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.utils.PreferenceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the people the signed-in user has written to. A chat with anyone else is new: the
 * chat screen greets instead of sending its automatic message until the user writes.
 */
public enum ChatStatusManager {
    Instance;

    private static String key() {
        return "chat.active." + AccountManager.getInstance().getUserId();
    }

    public void markActive(String uid) {
        Set<String> active = PreferenceUtils.getStringSet(key());
        if (active == null) {
            active = new HashSet<>();
        }
        if (active.add(uid)) {
            PreferenceUtils.put(key(), active);
        }
    }

    public void checkChatStatus(String uid, ChatStatusCallback callback) {
        Set<String> active = PreferenceUtils.getStringSet(key());
        callback.onStatusResult(active == null || !active.contains(uid));
    }

    public interface ChatStatusCallback {
        void onStatusResult(boolean isNew);
    }
}
