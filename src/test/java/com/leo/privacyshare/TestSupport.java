package com.leo.privacyshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.LoginParam;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Replies come on RxJava's io thread and are observed on the main looper: tests wait for them here.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Signs in on the server as the app's login does, and makes the account the app's. */
    public static AccountBean signIn(String email, String password) {
        LoginParam param = new LoginParam();
        param.email = email;
        param.password = password;
        AccountBean account = XbaseRequestClient.Instance.getxBaseAccountApiService(RuntimeEnvironment.getApplication())
                .useLogin(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first().data;
        AccountManager.getInstance().setAccount(account);
        return account;
    }
}
