/*
 * Shows one member's profile header and the bases that BaseManager returns for that member's uid,
 * and lets the user open, unlock or ask for the code of each base. onCreate reads the member bean
 * and the base id, name and admin flag from the launching Intent. It then fills the header, wires
 * the list adapter and a scroll listener that throttles image work, and calls loadMembers. The
 * asynchronous loadCallback swaps the loading spinner for either the list or an empty or error
 * layout, and stores the server's member bean and base list. A BaseDeletedEvent subscription,
 * released in onDestroy, drops a deleted base from baseList, while row taps open base detail, code
 * entry or MessageActivity, sending logged-out users to the login guide.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import com.leo.bus.EventBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.imageloader.ImageLoader;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.DateFormatter;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Serves as click listener for the back and retry buttons, as header action listener for each
 * row's edit and remove buttons, and as item click listener for whole rows.
 */
public class MembersAccountActivity extends AppCompatActivity implements View.OnClickListener,
        HeaderViewHolder.OnHeaderActionListener, ItemClickListener {

    private static final String TAG = MembersAccountActivity.class.getSimpleName();

    private CustomRecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private ImageView emptyIcon;
    private TextView emptyText;

    /**
     * Read by the scroll listener for its GIF cache and refreshed by the load callback and the
     * delete-event handler.
     */
    MyBaseAdapter adapter;

    /**
     * Starts as the Intent's "bean" extra and is replaced by the bean from a successful load;
     * openMessage reads its uid, name and avatar.
     */
    private BaseMemberBean memberBean;
    /**
     * Created on the first loadMembers call, then re-added on retries; whether it has a parent
     * tells if the spinner is currently showing.
     */
    private View loadingView;
    private RelativeLayout loadingContainer;
    private Animation loadingAnimation;
    /**
     * The position-based handlers and the delete-event handler all index this list, so it must
     * hold the same items, in the same order, as the adapter shows.
     */
    private List<MyBaseBean> baseList = new ArrayList<MyBaseBean>();
    private Button messageButton;

    private TextView titleText;
    private TextView nameText, countryText, birthdayText;
    private ImageView genderIcon;
    private ImageView avatarView;

    /**
     * Base context passed on unchanged to MessageActivity by openMessage.
     */
    private String baseId = "", baseName = "";
    private boolean isAdmin = false;
    private Subscription eventSubscription;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_members_account);

        recyclerView = (CustomRecyclerView)findViewById(R.id.recycler_view);

        emptyLayout = (RelativeLayout)findViewById(R.id.empty_layout);
        emptyLayout.findViewById(R.id.loading_retry).setOnClickListener(this);
        emptyIcon = (ImageView)findViewById(R.id.empty_icon);
        emptyText = (TextView)findViewById(R.id.empty_text);

        nameText = (TextView)findViewById(R.id.text_name);
        genderIcon = (ImageView)findViewById(R.id.image_gender);
        birthdayText = (TextView)findViewById(R.id.birthday_text);
        titleText = (TextView)findViewById(R.id.text_name);
        countryText = (TextView)findViewById(R.id.county_text);
        avatarView = (ImageView)findViewById(R.id.image_avatar);

        findViewById(R.id.back).setOnClickListener(this);
        loadingContainer = (RelativeLayout)findViewById(R.id.loading_container);

        // Keys must match the ones the launching screen puts; a missing string extra gives null, a
        // missing "isadmin" gives false.
        memberBean = (BaseMemberBean) getIntent().getSerializableExtra("bean");
        baseId = getIntent().getStringExtra("base_id");
        baseName = getIntent().getStringExtra("basename");
        isAdmin = getIntent().getBooleanExtra("isadmin", false);

        if(memberBean != null ) {
            nameText.setText(memberBean.name);
        }



        if(memberBean.gender == 0) {
            genderIcon.setImageResource(R.drawable.male);
        } else if(memberBean.gender == 1) {
            genderIcon.setImageResource(R.drawable.female);
        }
        titleText.setText(memberBean.name);

        ImageLoader.getInstance().displayImage(memberBean.avatar, avatarView, AppUtils.getDisplayOptions());

        adapter = new MyBaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // IDLE means the list has settled, so GIFs restart; dragging or settling stops
                // them.
                final boolean isStart = (newState == RecyclerView.SCROLL_STATE_IDLE);

                // image loading and gif playback are paused while the list scrolls
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                } else {
                    ImageLoader.getInstance().pause();
                }

                // Cache values are soft references that the garbage collector may clear, so
                // cleared or recycled drawables are skipped rather than started or stopped.
                Map<String, SoftReference<GifDrawable>> map = adapter.getGifCache();
                for (String id : map.keySet()) {
                    GifDrawable gif = null;
                    if (map.get(id) != null) {
                        gif = map.get(id).get();
                    }

                    if (gif != null) {
                        if (gif.isRecycled()) {
                            continue;
                        }
                    }

                    if (gif != null) {
                        if (isStart) {
                            gif.start();
                        } else {
                            gif.stop();
                        }
                    }
                }
            }
        });

        messageButton = (Button)findViewById(R.id.send_btn);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessage();
            }
        });
        // Hides the message button when the viewed member is the signed-in user, so a user cannot
        // open a chat with themselves.
        if (memberBean.uid.equals(AccountManager.getInstance().getUserId())) {
            messageButton.setVisibility(View.GONE);
        }

        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.default_loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);

        // Starts the asynchronous fetch; results arrive in loadCallback.
        loadMembers();

        Analytics.onEvent("other_shw");

        // Observed on the main thread because the handler changes baseList and notifies the
        // adapter.
        eventSubscription = EventBus.getInstance()
                .toObservable(BaseDeletedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    for(MyBaseBean m: baseList) {
                        LogUtils.debug(TAG, "event3 = "+m.getId());
                        // Only the first base with a matching id is removed; the break also leaves
                        // the for-each loop before its iterator can see the removal and throw
                        // ConcurrentModificationException.
                        if(m.getId().equals(event.getBaseId())) {
                            baseList.remove(m);
                            LogUtils.debug(TAG, "event2 = "+event.getBaseId());
                            break;
                        }
                    }
                    // The adapter is refreshed even when no base matched the event's id.
                    adapter.setItems(baseList);
                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the bus subscription so events stop reaching this destroyed activity.
        EventBus.getInstance().unsubscribe(eventSubscription);
    }

    /**
     * Shows the spinner, hides the empty or error layout and asks BaseManager for the member's
     * bases; the retry button calls this again. With attachToRoot set, inflate returns
     * loadingContainer itself, which is why the spinner is looked up inside the returned view.
     */
    private void loadMembers() {
        if(loadingView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View rootView = inflater.inflate(R.layout.default_loading_layout, loadingContainer, true);
            loadingView = rootView.findViewById(R.id.loading_progress);
        } else {
            // Each load result removes the spinner; re-adding it only when it is detached avoids
            // adding a view that already has a parent, which throws.
            if(loadingView.getParent() == null) {
                loadingContainer.addView(loadingView);
            }
        }
        emptyLayout.setVisibility(View.GONE);
        BaseManager.getInstance().loadMemberBases(loadCallback, memberBean.uid);
    }

    private BaseManager.MemberListCallback loadCallback = new BaseManager.MemberListCallback() {
        @Override
        public void onLoaded(BaseMemberBean baseMemberBean, List<MyBaseBean> list) {
            LogUtils.debug(TAG, "loadSuccess baseMemberBean == " + baseMemberBean + ";list == " + list);

            // Checking the parent makes this a no-op when the spinner was already removed.
            if (loadingView != null && loadingView.getParent() == loadingContainer) {
                loadingContainer.removeView(loadingView);
            }
            // A null member bean leaves the list and empty layout as they were; only the spinner
            // disappears.
            if (baseMemberBean != null) {
                memberBean = baseMemberBean;

                if(memberBean != null ) {
                    nameText.setText(memberBean.name);

                    birthdayText.setText(DateFormatter.format(memberBean.birthday));

                    // A null or empty country shows the "unknown" string.
                    countryText.setText(TextUtils.isEmpty(memberBean.country)?getString(R.string.unknown):memberBean.country);
                }


                // Example: three bases show the list with three rows; zero bases show the no-base
                // icon and text, and baseList keeps its earlier contents.
                if(list.size() > 0) {
                    adapter.setItems(list);
                    baseList = list;

                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    Analytics.onEvent("other_no");
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    emptyIcon.setImageResource(R.drawable.loading_notbase);
                    emptyText.setText(R.string.no_base);
                }

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed() {
            if (loadingView != null && loadingView.getParent() == loadingContainer) {
                loadingContainer.removeView(loadingView);
            }

            adapter.notifyDataSetChanged();

            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyIcon.setImageResource(R.drawable.loading_network_error);
            emptyText.setText(R.string.load_failed);
        }
    };

    /**
     * Only back and retry are handled; clicks from any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.loading_retry) {
            loadMembers();
        }
    }

    /**
     * Asks for confirmation before requesting the code of the base at position. A which value of 1
     * counts as confirm and any other value as cancel. Positions past the end of baseList are
     * ignored.
     */
    @Override
    public final void onEditClick(int position) {
        LogUtils.debug(TAG, "onItemClick position == "+position);

        if (baseList.size() > position) {
            final MyBaseBean base = baseList.get(position);
            Analytics.onEvent("other_pri_cli");
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public final void onClick(int which) {
                    dialog.dismiss();
                    if (which == 1) {
                        askBaseCode(base);
                        Analytics.onEvent("other_pri_18yes");
                    } else {
                        Analytics.onEvent("other_pri_18no");
                    }
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setSingleButton(false);
            dialog.setContentText(getString(2131099745));
            dialog.setConfirmText(getString(2131100082));
            dialog.setCancelText(getString(2131099953));
            dialog.show();
        }
    }

    /**
     * Opens the code entry screen for the base at position, passed under "extra.my.base". The
     * analytics event is logged even when position is out of range.
     */
    @Override
    public final void onRemoveClick(int position) {
        Analytics.onEvent("other_click_enter_pwd");
        if (baseList.size() > position) {
            MyBaseBean base = baseList.get(position);
            Intent intent = new Intent(this, InputBaseCodeActivity.class);
            intent.putExtra("extra.my.base", base);
            startActivity(intent);
        }
    }

    /**
     * A position of -1 means no valid row and is ignored. Otherwise the base is passed to
     * BaseDetailActivity under "baseInfo", and exceptions from building or starting that Intent
     * are caught and printed.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos != -1) {
            final MyBaseBean base = baseList.get(pos);

            try {
                Intent intent = new Intent(this, BaseDetailActivity.class);
                if(baseList.size() >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("baseInfo", base);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    Analytics.onEvent("other_base_cli");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemLongClick(int position, View v) {

    }

    /**
     * Opens a chat with the viewed member, carrying the base context from the launching Intent and
     * extra_from 2. Logged-out users instead get the login guide, sliding up.
     */
    public final void openMessage() {
        if (AccountManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("extra_uid", memberBean.uid);
            intent.putExtra("extra_nickname", memberBean.name);
            intent.putExtra("extra_avatar", memberBean.avatar);
            intent.putExtra("extra_base_id", baseId);
            intent.putExtra("extra_base_name", baseName);
            intent.putExtra("extra_is_admin", isAdmin);
            intent.putExtra("extra_from", 2);
            startActivity(intent);
        } else {
            Intent i = new Intent(this, LoginSignupGuidActivity.class);
            startActivity(i);
            overridePendingTransition(com.leo.privacyshare.R.anim.slide_up, com.leo.privacyshare.R.anim.hold_still);
        }
    }

    /**
     * Opens a chat with the base owner, flagged as a code request and carrying the base's id,
     * name, star flag, code and type. If the signed-in user owns the base, a toast is shown
     * instead, and logged-out users go to the login guide.
     */
    public final void askBaseCode(MyBaseBean base) {
        if (AccountManager.getInstance().isLoggedIn()) {
            if(!base.getOwnerId().equals(AccountManager.getInstance().getUserId())) {
                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtra("extra_is_askcode", true);
                intent.putExtra("extra_uid", base.getOwnerId());
                intent.putExtra("extra_nickname", base.getNickName());
                intent.putExtra("extra_avatar", base.getAvatar());
                intent.putExtra("extra_base_id", base.getId());
                intent.putExtra("extra_base_name", base.getShareBaseName());
                intent.putExtra("extra_is_admin", isAdmin);
                intent.putExtra("extra_is_star", base.isStar());
                intent.putExtra("extra_from", 2);
                intent.putExtra("extra_base_code", base.getCode());
                intent.putExtra("extra_base_type", base.getBaseType());
                startActivity(intent);
            } else {
                ToastUtils.show(R.string.mybase_normal_msg);
            }

        } else {
            Intent i = new Intent(this, LoginSignupGuidActivity.class);
            startActivity(i);
            overridePendingTransition(com.leo.privacyshare.R.anim.slide_up, com.leo.privacyshare.R.anim.hold_still);
        }
    }
}
