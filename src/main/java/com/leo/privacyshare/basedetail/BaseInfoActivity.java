/*
 * Shows and edits the settings of one shared base passed in the starting intent under "base_info":
 * its name, description, four-character code, visibility and upload permission. onCreate fills the
 * views from that bean, and the bean's role decides whether the fields are editable and which
 * action menu is built. The pickers change only the isPublic and isAuthUpload fields and their
 * labels; nothing is sent then. In onDestroy the edited values are compared with the bean, and
 * BaseManager.updateBase is called only when something differs. Deleting or quitting sets a flag
 * first so that this save is skipped, and each successful change is announced through an EventBus
 * event.
 */
package com.leo.privacyshare.basedetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.leo.bus.EventBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.bus.event.BaseQuitEvent;
import com.leo.bus.event.BaseUpdatedEvent;
import com.leo.privacyshare.App;
import com.leo.privacyshare.BaseListCache;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.ActionMenu;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.ListPopup;
import com.leo.privacyshare.widget.dialog.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseInfoActivity extends BaseActivity implements View.OnClickListener {



    private CommonTitleBar titleBar;
    private EditText nameEdit;
    /**
     * Holds the most recently opened picker. Each picker tap replaces it, and the item and dismiss
     * listeners call through this field, so they act on whichever popup is current.
     */
    private ListPopup listPopup;
    private ImageView publicArrow;
    private ImageView uploadArrow;
    private TextView publicText;
    private TextView uploadText;
    private Button copyButton;
    private EditText descriptionEdit;
    private TextView codeView;

    /**
     * Built once in onCreate by showActionMenu and toggled by the title bar's option button; its
     * items depend on the bean's role.
     */
    ActionMenu actionMenu;


    /**
     * The bean from the intent. It stays the reference for change detection in onDestroy and is
     * updated in place only after the server confirms an update.
     */
    MyBaseBean baseBean;
    /**
     * Each of the four digit views shows one character of the code; they are filled only when the
     * code is exactly four characters long.
     */
    private TextView codeDigit1;
    private TextView codeDigit2;
    private TextView codeDigit3;
    private TextView codeDigit4;
    private ClipboardManager clipboardManager;

    /**
     * These hold the visibility and upload permission chosen in the pickers. They start from the
     * base's own values and are only changed by the pickers.
     */
    private boolean  isPublic = false;
    private boolean isAuthUpload = false;
    /**
     * Copied from the bean; the copy button puts this exact string on the clipboard even when it
     * is not four characters and the digit views stayed empty.
     */
    private String baseCode = "";

    /**
     * Set in the delete and quit success callbacks before the screen closes, so that onDestroy
     * sends no update for a base that was removed or left.
     */
    boolean quitting = false;
    boolean deleting = false;
    /**
     * Report dialog, built on the first report tap and reused for later taps.
     */
    private ListDialog listDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_base_info);

        // The caller must put a MyBaseBean under "base_info"; every later step reads from this
        // bean.
        baseBean = (MyBaseBean) getIntent().getExtras().get("base_info");
        // The picker state starts from the bean, so onDestroy sees no change unless the user picks
        // a different value.
        isPublic = baseBean.isAuthPublic();
        isAuthUpload = baseBean.isAuthUpload();

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.info);
        titleBar.setOptionImage(R.drawable.menu);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        // The listener calls actionMenu, which showActionMenu creates further down; it runs only
        // on a tap, after onCreate has finished.
        titleBar.setOptionListener(new CommonTitleBar.OptionListener() {
            @Override
            public void onClick(View v) {
                actionMenu.toggle();
            }
        });

        publicArrow = (ImageView) findViewById(R.id.arrow_public);
        uploadArrow = (ImageView) findViewById(R.id.arrow_upload);

        copyButton = (Button) findViewById(R.id.copy_button);
        copyButton.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.edit_name);
        codeDigit1 = (TextView) findViewById(R.id.code_digit1);
        codeDigit2 = (TextView) findViewById(R.id.code_digit2);
        codeDigit3 = (TextView) findViewById(R.id.code_digit3);
        codeDigit4 = (TextView) findViewById(R.id.code_digit4);
        descriptionEdit = (EditText) findViewById(R.id.edit_description);

        // Creates the share dialog and ties shareCallback to it through callbackManager.
        callbackManager = new com.facebook.internal.CallbackManagerImpl();
        shareDialog = new com.facebook.share.widget.ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        publicText = (TextView) findViewById(R.id.arrow_public_text);
        uploadText = (TextView) findViewById(R.id.arrow_upload_text);

        nameEdit.setText(baseBean.getShareBaseName());
        descriptionEdit.setText(baseBean.getDescription());
        baseCode = baseBean.getCode();
        codeView = (TextView) findViewById(R.id.code_share);
        // Example: the code "1234" puts 1, 2, 3 and 4 into the four views. A null, empty,
        // three-character or five-character code leaves them as laid out.
        if (!TextUtils.isEmpty(baseCode) && baseCode.length() == 4) {
            codeDigit1.setText(baseCode.charAt(0) + "");
            codeDigit2.setText(baseCode.charAt(1) + "");
            codeDigit3.setText(baseCode.charAt(2) + "");
            codeDigit4.setText(baseCode.charAt(3) + "");
        }
        // Role 2 gets editable fields, the visibility and upload pickers and a delete-only menu.
        // Any other role gets a two-item menu and read-only fields.
        if (baseBean.getAuthRole() == 2) {
            nameEdit.setEnabled(true);
            // Puts the cursor at the end of the name; a null name puts it at 0 instead of calling
            // length on null.
            nameEdit.setSelection(baseBean.getShareBaseName() != null ? baseBean.getShareBaseName().length() : 0);
            descriptionEdit.setEnabled(true);
            publicArrow.setVisibility(View.VISIBLE);
            publicArrow.setOnClickListener(this);
            publicText.setOnClickListener(this);
            uploadArrow.setVisibility(View.VISIBLE);
            uploadArrow.setOnClickListener(this);
            uploadText.setOnClickListener(this);
            Drawable drawable = getResources().getDrawable(R.drawable.edit_pen);
            // setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws nothing without
            // bounds. The same drawable instance then serves as the right-hand icon of both the
            // name field and the code view.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            nameEdit.setCompoundDrawables(null, null, drawable, null);
            codeView.setCompoundDrawables(null, null, drawable, null);
            showActionMenu(true);
        } else {
            showActionMenu(false);
        }

        // The labels follow the bean here, which matches isPublic and isAuthUpload because both
        // were just set from it.
        if (baseBean.isAuthPublic()) {
            publicText.setText(R.string.open);
        } else {
            publicText.setText(R.string.close);
        }
        if (baseBean.isAuthUpload()) {
            uploadText.setText(R.string.allow_upload);
        } else {
            uploadText.setText(R.string.deny_upload);
        }
        Analytics.onEvent("info_show");
    }

    @Override
    public void onClick(View v) {
        List<String> list;
        // The arrow and its label open the same picker. These listeners are attached only for role
        // 2, so for other roles only the copy case can be reached.
        switch (v.getId()) {
            case R.id.arrow_public:
            case R.id.arrow_public_text:
                // Position 0 is "open" and 1 is "close"; the item handler maps position 0 to
                // isPublic true.
                list = new ArrayList<>();
                list.add(getString(R.string.open));
                list.add(getString(R.string.close));
                showOptionPopup(getString(R.string.base_open), list,
                        new ListPopup.ItemClickListener() {
                            @Override
                            public void onItemClick(ListPopup popup, View view, int position) {
                                if (position == 0) {
                                    publicText.setText(getString(R.string.open));
                                    isPublic = true;
                                    Analytics.onEvent("info_open");
                                } else {
                                    publicText.setText(getString(R.string.close));
                                    isPublic = false;
                                    Analytics.onEvent("info_private");
                                }
                                listPopup.dismiss();
                            }
                        });
                // The arrow points up while the popup shows. The dismiss listener is attached to
                // the popup just stored by showOptionPopup, and it turns the arrow back whether
                // the popup closes through a pick or otherwise.
                publicArrow.setImageResource(R.drawable.arrow_up);
                listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        publicArrow.setImageResource(R.drawable.arrow_down);
                    }
                });
                break;
            case R.id.arrow_upload:
            case R.id.arrow_upload_text:
                // Here "deny" is position 0 and "allow" is position 1, the reverse order of the
                // visibility picker, so position 0 maps to false.
                list = new ArrayList<>();
                list.add(getString(R.string.deny_upload));
                list.add(getString(R.string.allow_upload));
                showOptionPopup(getString(R.string.allow_upload_photo), list,
                        new ListPopup.ItemClickListener() {
                            @Override
                            public void onItemClick(ListPopup popup, View view, int position) {
                                if (position == 0) {
                                    uploadText.setText(getString(R.string.deny_upload));
                                    isAuthUpload = false;
                                } else {
                                    uploadText.setText(getString(R.string.allow_upload));
                                    isAuthUpload = true;
                                }
                                listPopup.dismiss();
                            }
                        });
                uploadArrow.setImageResource(R.drawable.arrow_up);
                listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        uploadArrow.setImageResource(R.drawable.arrow_down);
                    }
                });
                break;
            case R.id.copy_button:
                Analytics.onEvent("info_copy");
                // Copies baseCode as plain text labelled "text", then confirms with a toast.
                ClipData clipData = ClipData.newPlainText("text", baseCode);
                clipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(R.string.copied);
                break;
        }
    }

    /**
     * A field rather than a local because the update callback reads it after onDestroy returns, to
     * decide whether to rename the bean.
     */
    private String newName = "";
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A deleted or quit base is never saved, since those flags are set before the screen ends.
        if(quitting || deleting){
            return;
        }
        String newDescription = descriptionEdit.getText().toString();
        // Example: "  Trip  " becomes "Trip". A name of only spaces becomes "" and falls back to
        // the bean's name, so a blank entry never clears the name. The description is not trimmed.
        String name =  nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            newName = baseBean.getShareBaseName();
        } else {
            newName = name;
        }
        // An update is sent only when visibility, upload permission, description or name differs
        // from the bean. A name equal to the old one is then sent as "", and the callback skips
        // renaming on "".
        if (isPublic != baseBean.isAuthPublic() || isAuthUpload != baseBean.isAuthUpload() || !baseBean.getDescription().equals(newDescription)  || !baseBean.getShareBaseName().equals(newName)) {
            // 有修改才提交新的信息
            if(newName.equals(baseBean.getShareBaseName())){
                newName = "";
            }
            // The request completes after the activity is gone. On success the callback updates
            // the shared bean object and posts BaseUpdatedEvent so that other screens can refresh.
            BaseManager.getInstance().updateBase(baseBean.getId(), newName, newDescription, isAuthUpload, isPublic, new BaseManager.StatusCallback() {
                @Override
                public void onResult(boolean result) {
                    // 更新本地数据
                    if(result){
                        // The description is read from the edit field again here, not from the
                        // local newDescription.
                        baseBean.setDescription(descriptionEdit.getText().toString());
                        baseBean.setAuthPublic(isPublic);
                        baseBean.setAuthUpload(isAuthUpload);
                        // An empty newName means the name was unchanged, so the bean keeps its
                        // current name.
                        if (!TextUtils.isEmpty(newName)) {
                            baseBean.setShareBaseName(newName);
                        }
                        BaseUpdatedEvent baseUpdatedEvent = new BaseUpdatedEvent();
                        baseUpdatedEvent.base = baseBean;
                        EventBus.getDefault().post(baseUpdatedEvent);

                    }
                }
                @Override
                public void onCode(int code){
                   // Code 2 shows the expired message using the application context, because this
                   // activity is already being destroyed. The quit callback checks 401 for the
                   // same message.
                   if(code == 2){
                       Toast.makeText(App.getContext(),R.string.expired_tip,Toast.LENGTH_SHORT).show();
                   }
                }
            });
        }

    }

    /**
     * Each call builds a new ListPopup anchored at option_menu_root and stores it in listPopup
     * before showing it; callers attach the dismiss listener afterwards to that stored popup.
     */
    private void showOptionPopup(String title, List<String> list, ListPopup.ItemClickListener listener) {
        View containerRootView = findViewById(R.id.option_menu_root);
        listPopup = new ListPopup(containerRootView, list);
        listPopup.setTitle(title);
        listPopup.setOnItemClickListener(listener);
        listPopup.show();
    }

    /**
     * forAdmin true gives a single Delete item. Otherwise Report sits at position 0 and Quit at
     * position 1. The handlers branch on position, so reordering the items requires changing the
     * index checks.
     */
    private void showActionMenu(boolean forAdmin) {
        View v = findViewById(R.id.option_menu_root);
        actionMenu = new ActionMenu(v,getApplicationContext());

        List<ActionMenu.ActionMenuItem> items = new ArrayList<>();
        if(forAdmin){
            ActionMenu.ActionMenuItem item = new ActionMenu.ActionMenuItem();
            item.title = getString(R.string.delete);
            item.iconRes = R.drawable.action_delete;
            items.add(item);

            actionMenu.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        Analytics.onEvent("info_base_delete");
                        // Nothing happens when the delete result is false; the menu has already
                        // been dismissed below.
                        BaseManager.getInstance().deleteBase(baseBean.getId(), new BaseManager.BoolCallback() {
                            @Override
                            public void onResult(boolean b) {
                                if (b) {
                                    // This flag must be set before finish, so that the onDestroy
                                    // it triggers skips the update. The posted event carries only
                                    // the id.
                                    deleting = true;
                                    BaseDeletedEvent baseDeletedEvent = new BaseDeletedEvent();
                                    baseDeletedEvent.setId(baseBean.getId());
                                    EventBus.getDefault().post(baseDeletedEvent);
                                    finish();
                                }
                            }
                        });
                        // The menu closes as soon as the request is sent, not when it completes.
                        actionMenu.dismiss();
                    }
                }
            });
        }else{
            ActionMenu.ActionMenuItem reportItem = new ActionMenu.ActionMenuItem();
            reportItem.title = getString(R.string.report);
            reportItem.iconRes = R.drawable.action_report;
            items.add(reportItem);
            ActionMenu.ActionMenuItem quitItem = new ActionMenu.ActionMenuItem();
            quitItem.title = getString(R.string.quit);
            quitItem.iconRes = R.drawable.action_quit;
            items.add(quitItem);
            actionMenu.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        Analytics.onEvent("info_report");
                        // The dialog's item listener captures baseBean, so reusing the dialog
                        // keeps reporting the same base.
                        if(listDialog == null){
                            List<String> items = new ArrayList<>();
                            items.add(getString(R.string.report_choice_1));
                            items.add(getString(R.string.report_choice_2));
                            items.add(getString(R.string.report_choice_3));
                            listDialog = new ListDialog(BaseInfoActivity.this, items);
                            listDialog.setTitleText(getString(R.string.report_title));
                            listDialog.setOnItemClickListener(new ListDialog.OnItemClick() {
                                @Override
                                public void onItemClick(int position) {
                                    // The confirmation toast appears before the report is sent,
                                    // and reportBase returns no result to check.
                                    Toast.makeText(BaseInfoActivity.this,R.string.report_done,Toast.LENGTH_SHORT).show();
                                    String code = "";
                                    // Maps choices 0, 1 and 2 to "A", "B" and "C"; any other
                                    // position sends "". Example: the third choice sends "C" to
                                    // both analytics and reportBase.
                                    switch (position){
                                        case 0:
                                            code = "A";
                                            break;
                                        case 1:
                                            code = "B";
                                            break;
                                        case 2:
                                            code = "C";
                                            break;
                                    }
                                    Analytics.onEvent("info_report",code);
                                    BaseManager.getInstance().reportBase(baseBean.getId(),code);
                                }

                            });
                        }
                        listDialog.show();
                    }else {
                        // Any item other than 0, which for this menu is Quit at position 1, leaves
                        // the base on the server.
                        BaseManager.getInstance().quitBase(baseBean.getId(), new BaseManager.StatusCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if(result){
                                    Analytics.onEvent("info_quit");
                                    // Set before HomeActivity starts, so that if this activity is
                                    // destroyed as a result, onDestroy skips the save. If
                                    // HomeActivity is already in the task, CLEAR_TOP finishes the
                                    // activities above it, including this one.
                                    quitting = true;
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    // After a successful quit, the base is removed from both local
                                    // stores and BaseQuitEvent is posted so that lists drop it.
                                    LocalBaseManager.Instance.removeBase(baseBean.getId());
                                    BaseListCache.Instance.removeBase(baseBean.getId());
                                    EventBus.getDefault().post(new BaseQuitEvent());

                                }
                            }

                            @Override
                            public void onCode(int code) {
                                Analytics.onEvent("info_quit_fail");
                                if(code==401){
                                    Toast.makeText(BaseInfoActivity.this, R.string.expired_tip,Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(BaseInfoActivity.this, R.string.quit_fail,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    // Runs for both Report and Quit, closing the menu right after the action
                    // starts.
                    actionMenu.dismiss();
                }
            });
        }

    }

    /**
     * Created in onCreate; shareCallback is registered on shareDialog through this manager.
     */
    private CallbackManager callbackManager;
    private com.facebook.share.widget.ShareDialog shareDialog;
    private FacebookCallback<com.facebook.share.Sharer.Result> shareCallback = new FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onCancel() {
        }
        @Override
        public void onSuccess(com.facebook.share.Sharer.Result result) {
            if (result != null) {
                String postId = result.getPostId();
                if (!TextUtils.isEmpty(postId)) {
                }
            }
        }



    };


}
