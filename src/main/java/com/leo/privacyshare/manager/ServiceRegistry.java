package com.leo.privacyshare.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide managers, looked up by name ("mgr_lock": the LockManager, "mgr_local_privacy":
 * the LocalPrivacyManager).
 */
public class ServiceRegistry {
    private static final Map<String, Object> managers = new HashMap<>();

    static {
        managers.put("mgr_lock", new LockManager());
        managers.put("mgr_local_privacy", new LocalPrivacyManager());
    }

    public static Object getManager(String name) {
        return managers.get(name);
    }
}
