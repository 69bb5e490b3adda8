/*
 * Sign-in and sign-up screen. Both buttons share onClick, which checks that email and password are
 * filled, then builds a register or login request from the button's id. The email is trimmed, but
 * the password is sent exactly as typed. On an ok reply with account data, the account is stored,
 * a LoginEvent is posted on RxBus and the screen closes. Other replies and errors show a toast and
 * keep the screen open for another try.
 */
package com.leo.privacyshare.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.leo.bus.RxBus;
import com.leo.bus.event.LoginEvent;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.LoginParam;
import com.leo.network.param.RegisterParam;
import com.leo.network.request.XBaseAccountApiService;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.ui.activity.BaseActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The login gate: signs up or signs in by email and password, keeps the session and tells the
 * waiting screens through LoginEvent.
 */
public class LoginSignupGuidActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        emailEdit = findViewById(R.id.login_email);
        passwordEdit = findViewById(R.id.login_password);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed so stray spaces around the address neither pass the empty check nor reach the
        // server.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // An address of only spaces counts as empty after trimming; the request is not sent and a
        // toast explains why.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        XBaseAccountApiService service = XbaseRequestClient.Instance.getxBaseAccountApiService(this);
        Observable<OkJson<AccountBean>> request;
        // Any click other than sign-up, that is the sign-in button, sends a login request.
        if (v.getId() == R.id.btn_sign_up) {
            RegisterParam param = new RegisterParam();
            param.email = email;
            param.password = password;
            request = service.userRegister(XBaseHeader.Instance.getHeadersMap(), param);
        } else {
            LoginParam param = new LoginParam();
            param.email = email;
            param.password = password;
            request = service.useLogin(XBaseHeader.Instance.getHeadersMap(), param);
        }
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
                    @Override
                    public void onNext(OkJson<AccountBean> json) {
                        super.onNext(json);
                        // Success needs both ok and non-null data; ok without an account falls
                        // through to the failure toast.
                        if (json.ok && json.data != null) {
                            AccountManager.getInstance().setAccount(json.data);
                            // Posted only after setAccount has returned, and then the screen
                            // closes.
                            RxBus.getInstance().post(new LoginEvent());
                            finish();
                        } else {
                            // The server refuses with a code: 403 a wrong password, 409 a taken email.
                            Toast.makeText(LoginSignupGuidActivity.this, "403".equals(json.reason) ? R.string.login_refused
                                    : "409".equals(json.reason) ? R.string.login_email_taken : R.string.login_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error in the request gives the general failure toast, the same as a
                        // refusal with an unknown reason.
                        super.onError(e);
                        Toast.makeText(LoginSignupGuidActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
