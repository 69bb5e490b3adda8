/*
 * Shows the members of one shared base in a list and keeps the base's details in step with the
 * server. The fragment is made through newInstance with a list position and the base bean, then
 * onCreateView wires the list, adapter and empty view and starts a first load. loadData asks
 * BaseManager for the base's members for the current user. On success it refills the shared member
 * list, updates the same base object in place and hands it to the host activity. On failure it
 * logs an analytics event and either reports a deleted base or shows the empty view.
 */
package com.leo.privacyshare.basedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.leo.bus.EventBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.parallaxviewpager.RecyclerViewFragment;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.scroll.ScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MemberListFragment extends RecyclerViewFragment implements View.OnClickListener, MemberAdapter.OnItemClickListener {
    public static final String TAG = MemberListFragment.class.getSimpleName();
    private Activity activity;
    private FrameLayout emptyLayout;
    private View emptyView;
    private LinearLayoutManager layoutManager;
    private MemberAdapter adapter;
    /**
     * Shared with the adapter by reference, so loadData clears and refills this list in place
     * instead of replacing it.
     */
    private List<BaseMemberBean> members = new ArrayList<>();
    /**
     * Set before the view is created; each successful load writes new values into this same
     * object.
     */
    private MyBaseBean shareBase;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Only the position goes into the arguments bundle; the base bean is kept in a field through
     * setShareBaseBean.
     */
    public static MemberListFragment newInstance(int position, MyBaseBean bean) {
        MemberListFragment fragment = new MemberListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        fragment.setShareBaseBean(bean);
        return fragment;
    }

    @Override
    protected final void scrollToOffset(int offset) {
        // Puts the first item offset pixels above the top of the list; with offset 120, item 0
        // starts at y = -120, as if the list had scrolled by 120.
        layoutManager.scrollToPositionWithOffset(0, -offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        position = getArguments().getInt("position");
        View layout = inflater.inflate(R.layout.fragment_item_list, container, false);
        emptyLayout = (FrameLayout) layout.findViewById(R.id.empty_layout);
        recyclerView = (RecyclerView) layout.findViewById(R.id.list);
        recyclerView.addOnScrollListener(new ScrollListener<BaseItem>() {
            @Override
            public final void onScrollTop() {
            }

            @Override
            public final void onScrollBottom() {
            }
        });
        emptyView = layout.findViewById(R.id.empty);
        emptyView.findViewById(R.id.empty_button).setOnClickListener(this);
        emptyView.setOnClickListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MemberAdapter(members, this);
        recyclerView.setAdapter(adapter);
        initRecyclerView();
        // The first load is marked as not a refresh, which decides the analytics event logged on
        // failure.
        loadData(false);
        return layout;
    }

    public void setShareBaseBean(MyBaseBean bean) {
        shareBase = bean;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout view) {
        swipeRefreshLayout = view;
    }

    /**
     * refresh only selects which failure event is logged, and nothing happens when no base bean
     * was set. Both callbacks use swipeRefreshLayout, so setSwipeRefreshLayout has to be called
     * before a load finishes.
     */
    public void loadData(final boolean refresh) {
        if (shareBase != null) {
            // The callbacks touch views, so the fragment's view must still
            // exist when they run.
            BaseManager.getInstance().loadBaseMembers(shareBase.getId(), AccountManager.getInstance().getUserId(), new BaseManager.MembersCallback() {
                @Override
                public final void onSuccess(MyBaseBean bean, List<BaseMemberBean> loadedMembers) {
                    // Fields are copied into the existing bean rather than swapping in the loaded
                    // one, so every holder of shareBase sees the new values.
                    shareBase.setDescription(bean.getDescription());
                    shareBase.setShareBaseName(bean.getShareBaseName());
                    shareBase.setShareBaseFileCount(bean.getShareBaseFileCount());
                    shareBase.setShareBaseUserCount(bean.getShareBaseUserCount());
                    shareBase.setOwner(bean.getOwner());
                    shareBase.setOwnerId(bean.getOwnerId());
                    shareBase.setAvatar(bean.getAvatar());
                    shareBase.setNickName(bean.getNickName());
                    members.clear();
                    members.addAll(loadedMembers);
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Fewer than nine members adds the member footer: 5 members show it, while 9
                    // or more pass 0 instead.
                    if (loadedMembers.size() < 9) {
                        adapter.setFooterLayout(R.layout.view_member_footer);
                    } else {
                        adapter.setFooterLayout(0);
                    }
                    // The host activity is cast to BaseDetailActivity, so this fragment only works
                    // inside that activity.
                    if (activity != null)
                        ((BaseDetailActivity) activity).setShareBase(shareBase);
                }

                @Override
                public final void onFailure(int code) {
                    if (!refresh) {
                        Analytics.onEvent("base_member_fail");
                    } else {
                        Analytics.onEvent("base_member_refresh_fail");
                    }
                    // Code 410 shows the deleted-base message and posts a BaseDeletedEvent with
                    // the base id; every other code stops the refresh indicator and shows a
                    // network error toast.
                    if (code == 410) {
                        ToastUtils.show(R.string.i_base_deleted);
                        EventBus.getInstance().post(new BaseDeletedEvent(shareBase.getId()));
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        // The empty view replaces the list only when no members were loaded
                        // before, so an earlier list stays visible after a failed refresh.
                        if (members.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        Toast.makeText(App.getContext(), R.string.nonetwork_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        BaseMemberBean bean = members.get(position);
        // The current user's own row opens settings instead of the member account screen.
        if (bean.uid.equals(AccountManager.getInstance().getUserId())) {
            startActivity(new Intent(activity, SettingsActivity.class));
        } else {
            Analytics.onEvent("base_member_cli");
            Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
            intent.putExtra("bean", bean);
            intent.putExtra("base_id", shareBase.getId());
            intent.putExtra("basename", shareBase.getShareBaseName());
            // isadmin is true only when the auth role is 2.
            intent.putExtra("isadmin", shareBase.getAuthRole() == 2);
            startActivity(intent);
        }
    }

    public void addDescriptionClick(View view, int position) {
    }

    @Override
    public void onClick(View v) {
        // Both the empty view and its button retry the load as a first load, not a refresh.
        switch (v.getId()) {
            case R.id.empty:
            case R.id.empty_button:
                loadData(false);
                return;
            default:
                return;
        }
    }
}
