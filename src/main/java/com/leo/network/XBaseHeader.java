/*
 * Builds the headers sent with API requests, from the enum's single instance. Each getHeadersMap
 * call takes the current time in milliseconds as a sequence number. It signs that number together
 * with the account session as a lowercase MD5 hex string. It then adds the version, an optional
 * user id, and gzip and JSON content headers.
 */
package com.leo.network;

import android.text.TextUtils;

import com.leo.privacyshare.account.protocol.AccountManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public enum XBaseHeader {
    Instance;

    public static final String MD5 = "MD5";
    private String versionCode;

    /**
     * Must be called before getHeadersMap, or the version header carries null.
     */
    public final void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public final Map<String, String> getHeadersMap() {
        String seq = String.valueOf(System.currentTimeMillis());
        String signMD5 = "";
        // The signed text is seq, an underscore, then the session; if fetching the session throws,
        // the sign header is sent empty.
        try {
            signMD5 = checkSumForString(seq + "_" + AccountManager.getInstance().getAccountInfo().getSession());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("X-Leo-version", versionCode);
        // TextUtils.isEmpty also covers null, so the user id header is left out whenever there is
        // no id.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
            headersMap.put("X-Leo-userid", AccountManager.getInstance().getUserId());
        }
        headersMap.put("X-Leo-seq", seq);
        headersMap.put("X-Leo-sign", signMD5);
        headersMap.put("Accept-Encoding", "gzip");
        headersMap.put("Content-Type", "application/json; charset=utf-8");
        return headersMap;
    }

    private String checkSumForString(String str) throws Exception {
        InputStream is = new ByteArrayInputStream(str.getBytes());
        return checkSumInStream(is);
    }

    private String checkSumInStream(InputStream fis) throws Exception {
        MessageDigest alg = MessageDigest.getInstance(MD5);
        StringBuffer hexString = new StringBuffer();
        try {
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = fis.read(buffer)) > 0) {
                alg.update(buffer, 0, len);
            }
            byte[] digest = alg.digest();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1: byte
                // 0x0a gives 266, then "10a", then "0a", so the 16-byte digest always becomes 32
                // characters.
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (IOException e) {

        } finally{
            if(fis!=null){
                fis.close();
            }
        }
        return hexString.toString();
    }

}
