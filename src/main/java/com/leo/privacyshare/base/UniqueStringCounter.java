package com.leo.privacyshare.base;

import com.leo.privacyshare.manager.share.ShareRecordManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts distinct strings (the items opened in a base that asks for a share) up to a limit.
 * isMatch tells whether a user already shared a base, which lifts that limit.
 */
public class UniqueStringCounter {
    private static final int LIMIT = 3;
    private final Set<String> values = new HashSet<>();

    public static boolean isMatch(String baseId, String userId) {
        return ShareRecordManager.Instance.hasShared(baseId, userId);
    }

    public void add(String value) {
        values.add(value);
    }

    public boolean isLimitReached() {
        return values.size() >= LIMIT;
    }
}
