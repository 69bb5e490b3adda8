/*
 * Asks for a base's code typed into four boxes and opens BaseDetailActivity when it matches. The
 * expected code comes from a SearchBaseModel or, when that is absent, a MyBaseBean passed as
 * extras. CodeTextWatcher moves focus forward and checks the code once every box holds text, the
 * key listener clears boxes backwards on delete, and onResume reads the clipboard so that a
 * matching copied code is typed in by CodeDigitHandler, which sets off the same watcher check. The
 * fields index, inputCode, digitIndex and expectedCode are shared by these parts.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.leo.network.model.SearchBaseModel;
import com.leo.privacyshare.R;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class InputBaseCodeActivity extends Activity implements View.OnClickListener {
    private static final String TAG = InputBaseCodeActivity.class.getSimpleName();
    private EditText input1;
    private EditText input2;
    private EditText input3;
    private EditText input4;
    /**
     * Boxes in order; positions 0 to 3 serve as indices for the watchers, the key listener and the
     * autofill handler.
     */
    private EditText[] codeInputs;
    private Animation shakeAnimation;
    private CodeDigitHandler digitHandler;
    private RelativeLayout progressLayout;

    /**
     * Box that takes focus after a delete; the key listener sets it to 0, 1 or 2 and a mismatch
     * resets it to 0.
     */
    private int index = 0;
    /**
     * Built by concatenating the four boxes at each full check; it must be emptied after a
     * mismatch, or the next attempt would be appended to the old text.
     */
    private String inputCode = "";
    /**
     * Next box the autofill handler writes, from 0 to 3, returning to 0 after the fourth
     * character.
     */
    private int digitIndex = 0;
    /**
     * Clipboard text accepted in onResume; the handler types its first four characters.
     */
    private String expectedCode = "";

    private SearchBaseModel searchModel;
    private MyBaseBean myBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_base_code);
        // Either extra may be absent; when both are present the search model decides the check,
        // and when neither is, a full code is never compared.
        searchModel = (SearchBaseModel) getIntent()
                .getSerializableExtra("extra.search.model");
        myBean = (MyBaseBean) getIntent()
                .getSerializableExtra("extra.my.base");
        // Touching outside the window closes it, except while a full code is being checked.
        setFinishOnTouchOutside(true);
        input1 = (EditText) findViewById(R.id.input_1);
        input2 = (EditText) findViewById(R.id.input_2);
        input3 = (EditText) findViewById(R.id.input_3);
        input4 = (EditText) findViewById(R.id.input_4);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        findViewById(R.id.iv_close).setOnClickListener(this);
        LogUtils.debug(TAG, "new mCodeArrays");
        codeInputs = new EditText[]{input1, input2, input3, input4};
        LogUtils.debug(TAG, "mCodeArrays.length :" + codeInputs.length);
        bindInputWatchers();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_animation_input);
        LinearInterpolator lin = new LinearInterpolator();
        shakeAnimation.setInterpolator(lin);
        // The weak reference lets the activity be collected while delayed messages are still
        // queued; the handler then ignores them.
        digitHandler = new CodeDigitHandler(new WeakReference<InputBaseCodeActivity>(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clipboard is read 500 ms after each resume, so a code copied elsewhere before
        // returning is picked up.
        digitHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String clipStr = "";

                try {
                    // Any exception while reading the clip, including a first item whose getText
                    // returns null, is caught and leaves clipStr empty.
                    ClipData clipData = cm.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item clipItem = clipData.getItemAt(0);
                        clipStr = clipItem.getText().toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // a copied code that matches is typed in automatically
                if (!TextUtils.isEmpty(clipStr) && clipStr.length() >= 4) {
                    // Only an exact match with the expected code starts autofill, the search model
                    // being checked first; the first character follows 300 ms later.
                    if (searchModel != null && searchModel.mCode.equals(clipStr)) {
                        expectedCode = clipStr;
                        digitHandler.sendEmptyMessageDelayed(0, 300);
                    } else if (myBean != null && myBean.getCode().equals(clipStr)) {
                        expectedCode = clipStr;
                        digitHandler.sendEmptyMessageDelayed(0, 300);
                    }
                }
            }
        }, 500);
    }

    /**
     * Each box gets the shared delete key listener and its own watcher carrying its position.
     */
    private void bindInputWatchers() {
        if (codeInputs != null) {
            for (int i = 0; i < codeInputs.length; i++) {
                codeInputs[i].setOnKeyListener(keyListener);
                codeInputs[i].addTextChangedListener(new CodeTextWatcher(i));
            }
        }
    }

    View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // On release of the delete key, input3 is cleared if it has text, otherwise input2,
            // otherwise input1, and index moves to that box; input4 is not examined, and clearing
            // input1 also empties inputCode.
            if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                LogUtils.debug(TAG, "KEYCODE_DEL");
                if (TextUtils.isEmpty(input3.getText().toString())) {
                    if (TextUtils.isEmpty(input2.getText().toString())) {
                        if (!TextUtils.isEmpty(input1.getText().toString())) {
                            input1.setText("");
                            inputCode = "";
                            index = 0;
                        }
                    } else {
                        input2.setText("");
                        index = 1;
                    }
                } else {
                    input3.setText("");
                    index = 2;
                }
                // If the first three boxes were all empty, index is unchanged and focus goes back
                // to the box it already names.
                codeInputs[index].requestFocus();
                LogUtils.debug(TAG, "mCount == " + index);
            }
            // Returning false leaves the key event to the box itself as well.
            return false;
        }
    };

    /**
     * One watcher per box; its index field shadows the activity's index, which is why the outer
     * one is written as InputBaseCodeActivity.this.index.
     */
    private final class CodeTextWatcher implements TextWatcher {

        private int index = 0;

        public CodeTextWatcher(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before == 0 means text was inserted without replacing any, so the deletes and the
            // setText("") calls on filled boxes never move focus or start a check.
            if (before == 0) {
                // A box that now holds text passes focus to the next one; the last box has no
                // successor.
                if (index < codeInputs.length - 1) {
                    if (!TextUtils.isEmpty(codeInputs[index].getText().toString())) {
                        codeInputs[index + 1].requestFocus();
                    }
                }
                // The check runs only when all four boxes hold text, whichever box was filled
                // last.
                if (!TextUtils.isEmpty(codeInputs[0].getText().toString())
                        && !TextUtils.isEmpty(codeInputs[1].getText().toString())
                        && !TextUtils.isEmpty(codeInputs[2].getText().toString())
                        && !TextUtils.isEmpty(codeInputs[3].getText().toString())) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // The progress overlay shows and outside touches are ignored until the result
                    // is known.
                    setFinishOnTouchOutside(false);
                    for (int i = 0; i < codeInputs.length; i++) {
                        // E.g. boxes 4, 8, 2, 1 give inputCode 4821, which is compared with the
                        // expected code by equals.
                        inputCode += codeInputs[i].getText().toString();
                    }
                    if (searchModel != null) {
                        if (inputCode.equals(searchModel.mCode)) {
                            Analytics.onEvent("search_enter_pwd", "1");
                            // The search result is converted so BaseDetailActivity receives a
                            // MyBaseBean under baseInfo in both branches.
                            MyBaseBean myBaseBean = InputBaseCodeActivity.toMyBaseBean(searchModel);
                            Intent intent = new Intent(InputBaseCodeActivity.this,
                                    BaseDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("baseInfo", myBaseBean);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            // The search path records a wrong code as 0 and a right one as 1; the
                            // myBean path records neither.
                            Analytics.onEvent("search_enter_pwd", "0");
                            progressLayout.setVisibility(View.GONE);
                            // A mismatch clears every box, resets index and inputCode, refocuses
                            // the first box, restores outside-touch closing and shows the password
                            // error toast; the myBean branch repeats these steps.
                            input1.setText("");
                            input2.setText("");
                            input3.setText("");
                            input4.setText("");
                            InputBaseCodeActivity.this.index = 0;
                            inputCode = "";
                            input1.setFocusable(true);
                            input1.setFocusableInTouchMode(true);
                            input1.requestFocus();
                            setFinishOnTouchOutside(true);
                            ToastUtils.show(R.string.password_error);
                        }
                    } else if (myBean != null) {
                        if (inputCode.equals(myBean.getCode())) {
                            Intent intent = new Intent(InputBaseCodeActivity.this,
                                    BaseDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("baseInfo", myBean);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            input1.setText("");
                            input2.setText("");
                            input3.setText("");
                            input4.setText("");
                            InputBaseCodeActivity.this.index = 0;
                            inputCode = "";
                            input1.setFocusable(true);
                            input1.setFocusableInTouchMode(true);
                            input1.requestFocus();
                            setFinishOnTouchOutside(true);
                            ToastUtils.show(R.string.password_error);
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Copies seven fields of the search result into a new MyBaseBean; no other setters are called.
     */
    public static MyBaseBean toMyBaseBean(SearchBaseModel searchModel) {
        MyBaseBean baseBean = new MyBaseBean();
        baseBean.setNickName(searchModel.nickName);
        baseBean.setThumb(searchModel.mThumb);
        baseBean.setAuthPublic(searchModel.mAuthPublic);
        baseBean.setCode(searchModel.mCode);
        baseBean.setDescription(searchModel.mDesc);
        baseBean.setId(searchModel.mId);
        baseBean.setOwnerId(searchModel.mOwnerId);
        return baseBean;
    }

    /**
     * Only the back key uses the zoom_out_up exit animation; the close button finishes with the
     * default transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.zoom_out_up);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the autofill, pending or typing, stops with the screen
        digitHandler.removeCallbacksAndMessages(null);
    }

    // types the expected code into the boxes one digit per message
    private static final class CodeDigitHandler extends Handler {
        WeakReference<InputBaseCodeActivity> activityRef;

        public CodeDigitHandler(WeakReference<InputBaseCodeActivity> reference) {
            activityRef = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are dropped.
            if (activityRef != null && activityRef.get() != null) {
                InputBaseCodeActivity activity = activityRef.get();
                // Each message does one step: cases 0 to 2 write one character and schedule the
                // next in 300 ms, case 3 writes the last. For 4821 the boxes get 4, 8, 2 and 1 at
                // 300, 600, 900 and 1200 ms after the clipboard match, and the fourth setText sets
                // off the watcher's full-code check.
                switch (activity.digitIndex) {
                    case 0:
                        activity.input1.setText("" + activity.expectedCode.charAt(0));
                        activity.digitIndex++;
                        activity.digitHandler.sendEmptyMessageDelayed(0, 300);
                        break;
                    case 1:
                        activity.input2.setText("" + activity.expectedCode.charAt(1));
                        activity.digitIndex++;
                        activity.digitHandler.sendEmptyMessageDelayed(0, 300);
                        break;
                    case 2:
                        activity.input3.setText("" + activity.expectedCode.charAt(2));
                        activity.digitIndex++;
                        activity.digitHandler.sendEmptyMessageDelayed(0, 300);
                        break;
                    case 3:
                        activity.input4.setText("" + activity.expectedCode.charAt(3));
                        // Resetting to 0 lets a later resume autofill again from the first box.
                        activity.digitIndex = 0;
                        break;
                }
            }
        }
    }
}
