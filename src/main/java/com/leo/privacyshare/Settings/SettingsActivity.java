/*
 * Settings screen for the signed-in user's profile and square country. onCreate fills the
 * nickname, birthday, gender and country from the account and stored settings, and routes five
 * buttons to onClick. Birthday and gender picks only change fields until save sends them in one
 * request together with the nickname. A country pick is sent at once and stored only after the
 * server agrees. Sign-out clears the session and the joined-bases list, then restarts the home
 * screen on a cleared stack.
 */
package com.leo.privacyshare.Settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.UpdateUserInfoParam;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.DateFormatter;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.dialog.ListDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The signed-in user's settings: nickname, birthday and gender (saved together), the country of
 * the square, and signing out.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private EditText nicknameEdit;
    private TextView birthdayText, genderText, countryText;
    /** "yyyy-MM-dd", the account's until picked. */
    private String birthday;
    /** 0 male, 1 female, the account's (-1 for none) until picked. */
    private int gender = -1;
    /**
     * Fetched once per screen; Locale returns the ISO two-letter region codes.
     */
    private final String[] countries = Locale.getISOCountries();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((CommonTitleBar) findViewById(R.id.settings_title_bar)).setTitle(R.string.settings_title);
        nicknameEdit = findViewById(R.id.settings_nickname);
        birthdayText = findViewById(R.id.settings_birthday);
        genderText = findViewById(R.id.settings_gender);
        countryText = findViewById(R.id.settings_country);
        nicknameEdit.setText(AccountManager.getInstance().getNickName());
        AccountBean account = AccountManager.getInstance().getAccountInfo();
        birthday = account.getBirthday();
        // Replaces the -1 default with the account's gender; a negative value still means none and
        // leaves the gender text empty.
        gender = account.getGender();
        birthdayText.setText(DateFormatter.format(birthday));
        if (gender >= 0) {
            genderText.setText(gender == 0 ? R.string.settings_male : R.string.settings_female);
        }
        String country = AppSettings.getInstance().getCountry();
        // A Locale with an empty language and the stored code as its region gives the country's
        // name in the device language; when nothing is stored the text stays empty.
        countryText.setText(TextUtils.isEmpty(country) ? "" : new Locale("", country).getDisplayCountry());
        // The nickname field has no listener: its text is read only when save is pressed.
        for (int id : new int[]{R.id.settings_birthday, R.id.settings_gender, R.id.settings_country,
                R.id.settings_save, R.id.settings_sign_out}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_birthday) {
            // The picker opens on today's date, not on the stored birthday.
            Calendar now = Calendar.getInstance();
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months run 0 to 11, hence month + 1: for example, 5 March 1990
                    // arrives as (1990, 2, 5) and becomes 1990-03-05. Locale.US keeps the digits
                    // ASCII whatever the device language.
                    birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    birthdayText.setText(DateFormatter.format(birthday));
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == R.id.settings_gender) {
            final List<String> genders = Arrays.asList(getString(R.string.settings_male),
                    getString(R.string.settings_female));
            ListDialog dialog = new ListDialog(this, genders);
            dialog.setOnItemClickListener(new ListDialog.OnItemClick() {
                @Override
                public void onItemClick(int which) {
                    // The index is stored as the code, so the list order must stay male then
                    // female.
                    gender = which;
                    genderText.setText(genders.get(which));
                }
            });
            dialog.show();
        } else if (id == R.id.settings_country) {
            // Names are built in the order of countries, so the index the dialog returns is also
            // the code's index.
            List<String> names = new ArrayList<>();
            for (String code : countries) {
                names.add(new Locale("", code).getDisplayCountry());
            }
            ListDialog dialog = new ListDialog(this, names);
            dialog.setOnItemClickListener(new ListDialog.OnItemClick() {
                @Override
                public void onItemClick(int which) {
                    // Only the code is sent; the label and stored setting change after the server
                    // replies.
                    setCountry(countries[which]);
                }
            });
            dialog.show();
        } else if (id == R.id.settings_save) {
            saveProfile();
        } else if (id == R.id.settings_sign_out) {
            AccountManager.getInstance().clearSession();
            LocalBaseManager.Instance.reset();
            // NEW_TASK with CLEAR_TOP drops the screens above an existing home screen and brings
            // it forward; finish then closes this one.
            startActivity(new Intent(this, HomeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    /** Sends the nickname, the birthday and the gender, where known; the account keeps the reply. */
    private void saveProfile() {
        UpdateUserInfoParam param = new UpdateUserInfoParam();
        param.uid = AccountManager.getInstance().getUserId();
        String nickname = nicknameEdit.getText().toString().trim();
        // A nickname that is empty after trimming is sent as null instead of an empty string.
        param.nickname = nickname.isEmpty() ? null : nickname;
        // Either the account's stored birthday or the date picked on this screen.
        param.birthday = birthday;
        // An unknown gender (-1) becomes null; 0 or 1 is sent as the text "0" or "1".
        param.gender = gender < 0 ? null : String.valueOf(gender);
        XbaseRequestClient.Instance.getxBaseAccountApiService(this)
                .userUpdataInfo(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
                    @Override
                    public void onNext(OkJson<AccountBean> response) {
                        super.onNext(response);
                        // A reply counts as saved only when it has both ok and data; the returned
                        // account is then handed to setAccount.
                        if (response.ok && response.data != null) {
                            AccountManager.getInstance().setAccount(response.data);
                            ToastUtils.show(R.string.settings_saved);
                        } else {
                            ToastUtils.show(R.string.network_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs first, then the same network-error toast as a refused
                        // reply.
                        super.onError(e);
                        ToastUtils.show(R.string.network_error);
                    }
                });
    }

    /** The square follows the new country when it shows again (SquareFragment.changeCountry). */
    private void setCountry(final String country) {
        XbaseRequestClient.Instance.getxBaseAccountApiService(this)
                .setCountry(XBaseHeader.Instance.getHeadersMap(), country)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<String>>() {
                    @Override
                    public void onNext(OkJson<String> response) {
                        super.onNext(response);
                        // The country is stored and shown only after the server accepts it, so a
                        // refusal or failure leaves the old value on screen and in settings.
                        if (response.ok) {
                            AppSettings.getInstance().setCountry(country);
                            countryText.setText(new Locale("", country).getDisplayCountry());
                        } else {
                            ToastUtils.show(R.string.network_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastUtils.show(R.string.network_error);
                    }
                });
    }
}
