/*
 * Constants shared by the network code: error codes as strings, host names, base URLs and two
 * configuration page addresses. The three base URLs are read once, when the class loads, from the
 * leo.host.api, leo.host.account and leo.host.test system properties, each with a built-in
 * default.
 */
package com.leo.network;

public class HttpCofig {
    public static final class ERROR {
        public static final String ERR_CODE_SESSION_INVALIDATA = "401";
        public static final String ERR_CODE_DELETE_BASE = "410";
        public static final String ERR_CODE_FILE_NOT_FIND = "404";

        public static final String ERR_JSON_SESSION_INVALIDATA = "463";
    }

    public static final String HTTPS_SCHEME = "https://";

    public static final String ACCOUNT_HOSTNAME = "auth.service.example";

    public static final String HOST_IP_API = System.getProperty("leo.host.api", "http://main.service.example");   //api
    public static final String HOST_IP_ACCOUNT = System.getProperty("leo.host.account", "https://auth.service.example");    //account
    public static final String TEST_IP_API = System.getProperty("leo.host.test", "http://staging.service.example"); //test

    /**
     * XbaseSubscriber compares this to the reason of a failed OkJson reply to detect an expired
     * session.
     */
    public static final String ACCOUNT_SESSION_INVALID = "463";

    public static final String AD_NOTIFICATION_ADDRESS = "http://config.vendor.example/secretspace/commonconfig/d.html";
    public static final String AD_API_ADDRESS_CONFIG = "http://config.vendor.example/secretspace/adconfig.html";
}
