package com.leo.privacyshare.basedetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.leo.bus.EventBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.bus.event.BaseUpdatedEvent;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.widget.ActionMenu;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A base's screen: its feed and its members as two tabs under one pull-to-refresh, the base's
 * name in the title bar and a menu to the base's info and to sharing it. It is opened with the
 * base as "baseInfo" (a MyBaseBean in the extras) and, from an invitation, "baseFrom" 1: leaving
 * such a base unjoined joins it. While open, it follows its base: deleted, it closes; updated,
 * its title follows.
 */
public class BaseDetailActivity extends BaseActivity {
    private MyBaseBean baseBean;
    private int baseFrom;
    private CommonTitleBar titleBar;
    private TextView feedTab;
    private TextView membersTab;
    private ViewPager viewPager;
    private SwipeRefreshLayout refreshLayout;
    private ActionMenu actionMenu;
    private BaseItemListFragment feedFragment;
    private MemberListFragment memberFragment;
    private Subscription eventSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feed and members fragments hold their base in fields, so they are made anew below,
        // not restored without it.
        super.onCreate(null);
        setContentView(R.layout.activity_base_detail);
        baseBean = (MyBaseBean) getIntent().getSerializableExtra("baseInfo");
        baseFrom = getIntent().getIntExtra("baseFrom", 0);
        if (baseBean == null) {
            finish();
            return;
        }
        titleBar = (CommonTitleBar) findViewById(R.id.detail_title_bar);
        titleBar.setOptionImage(R.drawable.feed_menu);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(new CommonTitleBar.OptionListener() {
            @Override
            public void onClick(View v) {
                actionMenu.toggle();
            }
        });
        actionMenu = new ActionMenu(titleBar, this);
        List<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
        menuItems.add(menuItem(R.string.feed_menu_info));
        menuItems.add(menuItem(R.string.feed_menu_share));
        actionMenu.setItems(menuItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    actionMenu.dismiss();
                    // The base as the server gave it: a bean from the square holds only its id
                    // and counts.
                    MyBaseBean cachedBase = BaseManager.getInstance().findCachedBase(baseBean.getId());
                    Intent intent = new Intent(BaseDetailActivity.this, BaseInfoActivity.class);
                    intent.putExtra("base_info", cachedBase != null ? cachedBase : baseBean);
                    startActivity(intent);
                } else {
                    feedFragment.shareBase();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.detail_refresh);
        feedFragment = BaseItemListFragment.newInstance(0, baseBean, false, false, false);
        feedFragment.setSwipeRefreshLayout(refreshLayout);
        memberFragment = MemberListFragment.newInstance(1, baseBean);
        memberFragment.setSwipeRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (viewPager.getCurrentItem() == 0) {
                    feedFragment.loadData(false);
                } else {
                    memberFragment.loadData(true);
                }
            }
        });
        // The pull starts only once the page's list is scrolled to its top.
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                View page = currentPage().getView();
                return page != null && canScrollUp(page);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.detail_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? feedFragment : memberFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (position == 0) {
                    feedFragment.startPlay();
                } else {
                    feedFragment.stopPlay();
                }
            }
        });
        feedTab = (TextView) findViewById(R.id.detail_tab_feed);
        membersTab = (TextView) findViewById(R.id.detail_tab_members);
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(v == feedTab ? 0 : 1);
            }
        };
        feedTab.setOnClickListener(tabListener);
        membersTab.setOnClickListener(tabListener);
        selectTab(0);
        setBaseInfo(baseBean);
        eventSubscription = EventBus.getInstance().toObservable(Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        if (event instanceof BaseDeletedEvent
                                && baseBean.getId().equals(((BaseDeletedEvent) event).getBaseId())) {
                            finish();
                        } else if (event instanceof BaseUpdatedEvent
                                && baseBean.getId().equals(((BaseUpdatedEvent) event).base.getId())) {
                            titleBar.setTitle(((BaseUpdatedEvent) event).base.getShareBaseName());
                        }
                    }
                });
    }

    private ActionMenu.ActionMenuItem menuItem(int titleRes) {
        ActionMenu.ActionMenuItem item = new ActionMenu.ActionMenuItem();
        item.title = getString(titleRes);
        return item;
    }

    private Fragment currentPage() {
        return viewPager.getCurrentItem() == 0 ? feedFragment : memberFragment;
    }

    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void selectTab(int position) {
        feedTab.setSelected(position == 0);
        membersTab.setSelected(position == 1);
    }

    /**
     * The feed's first page or a cached base brought the base's details: its name and counts show.
     */
    public void setBaseInfo(MyBaseBean base) {
        titleBar.setTitle(base.getShareBaseName());
        feedTab.setText(getString(R.string.feed_tab_feed, base.getShareBaseFileCount()));
        membersTab.setText(getString(R.string.feed_tab_members, base.getShareBaseUserCount()));
    }

    /**
     * The member list brought the base's details.
     */
    public void setShareBase(MyBaseBean base) {
        setBaseInfo(base);
    }

    /**
     * The user joined the base: the member list, and the counts with it, load again.
     */
    public void onBaseJoined() {
        memberFragment.loadData(true);
    }

    /**
     * An item left the feed: the base's counts load again with the member list.
     */
    public void refreshBaseInfo() {
        memberFragment.loadData(true);
    }

    /**
     * No pull-to-refresh while the upload choices cover the feed.
     */
    public void onUploadPopupShow() {
        refreshLayout.setEnabled(false);
    }

    public void onUploadPopupDismiss() {
        refreshLayout.setEnabled(true);
    }

    /**
     * The base's share popup closed: the menu it was opened from closes too.
     */
    public void closeShareMenu() {
        if (actionMenu.isShowing()) {
            actionMenu.dismiss();
        }
    }

    public void shareText(String text) {
        closeShareMenu();
        AppUtils.shareText(this, text, 10002);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (feedFragment != null && viewPager.getCurrentItem() == 0) {
            feedFragment.startPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (feedFragment != null) {
            feedFragment.stopPlay();
        }
    }

    /**
     * Leaving a base opened from an invitation joins it, when signed in and not yet a member.
     */
    @Override
    public void onBackPressed() {
        if (baseFrom == 1 && AccountManager.getInstance().isLoggedIn() && baseBean.getAuthRole() == MyBaseBean.AUTHROLE_NOJOIN) {
            feedFragment.joinBase(baseBean.getId(), true);
        }
        super.onBackPressed();
    }

    /**
     * The items viewed on this visit are counted once, as the screen closes.
     */
    @Override
    protected void onDestroy() {
        if (feedFragment != null) {
            feedFragment.addFileViews();
        }
        EventBus.getInstance().unsubscribe(eventSubscription);
        super.onDestroy();
    }
}
