/*
 * Shows recommended accounts in a horizontal RecyclerView. Each item has an avatar, a nickname and
 * a count labelled Bases, with its height fixed at 120dp. Tapping an item logs an event and opens
 * MembersAccountActivity with a BaseMemberBean built from that account. The account list comes
 * from the caller and is kept by reference; updateAccounts refills it and notifies the adapter.
 */
package com.leo.privacyshare.square;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSize;
import com.leo.network.model.AccountModel;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.ImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * @Content: 推荐领袖视图
 */
public class RecommendView extends LinearLayout implements View.OnClickListener {
    private Activity activity;

    public RecommendView(Activity context, List<AccountModel> accountBeans) {
        super(context);
        activity = context;
        // Stored without copying, so updateAccounts clears and refills the caller's list. That
        // call needs the list to be non-null.
        this.mAccounts = accountBeans;
        inflate(context, R.layout.discovery_recommend, this);
        mRecommendRecycler = (RecyclerView) findViewById(R.id.recommend_list);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecommendRecycler.setLayoutManager(manager);
        findViewById(R.id.tv_recommend_more).setOnClickListener(this);
        // Computed once here and applied to every bound item by onBindViewHolder.
        mItemHeight = DensityUtils.dp2px(getContext(), 120);
        mRecommendRecycler.setAdapter(mAdapter);
    }

    public void updateAccounts(List<AccountModel> accountBeans){
        this.mAccounts.clear();
        this.mAccounts.addAll(accountBeans);
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recommend_more:
                gotoRecommendUser();
                break;
            default:
                break;
        }
    }

    private void gotoRecommendUser() {
    }

    /**
     * Copies uid, nickname and avatar into a new BaseMemberBean and passes it as the "bean" extra.
     * putExtra accepting it means the bean is Parcelable or Serializable.
     */
    final void gotoAccount(AccountModel model) {
        BaseMemberBean memberBean = new BaseMemberBean();
        memberBean.uid = model.getUid();
        memberBean.name = model.getNickname();
        memberBean.avatar = model.getAvatar();
        Intent intent = new Intent(activity, MembersAccountActivity.class);
        intent.putExtra("bean", memberBean);
        activity.startActivity(intent);
    }

    final class RecommendHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        TextView nameText;
        TextView countText;

        public RecommendHolder(View itemView) {
            super(itemView);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            countText = (TextView) itemView.findViewById(R.id.base_count);
        }
    }

    int mItemHeight;
    private RecyclerView mRecommendRecycler;
    List<AccountModel> mAccounts = new ArrayList<AccountModel>();
    private RecyclerView.Adapter<RecommendHolder> mAdapter = new RecyclerView.Adapter<RecommendHolder>() {
        @Override
        public RecommendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item is inflated without a parent, which is why onBindViewHolder gives each item
            // its own RecyclerView.LayoutParams.
            View view = View.inflate(parent.getContext(), R.layout.discovery_recommend_item, null);
            return new RecommendHolder(view);
        }

        @Override
        public void onBindViewHolder(RecommendHolder holder, int position) {
            final AccountModel model = mAccounts.get(position);
            // The avatar is decoded at 66dp square, converted to pixels for this screen.
            int size = DensityUtils.dp2px(RecommendView.this.getContext(), 66);
            ImageLoader.getInstance().displayImage(model.getAvatar(), holder.avatarImage,
                    ImageOptions.getDefaultOptions(),
                    new ImageSize(size, size));
            holder.nameText.setText(model.getNickname());
            // For example, a count of 12 renders as "12 Bases". %d needs getNum to return an
            // integer type.
            holder.countText.setText(String.format("%d %s", model.getNum(), "Bases"));
            // New params on each bind: the width wraps the content and the height is mItemHeight.
            ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT, mItemHeight);
            holder.itemView.setLayoutParams(lp);
            // The listener captures this position's model, so reused holders open the account they
            // currently display.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.onEvent("dis_click_sug_user");
                    gotoAccount(model);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero for a null list, so the RecyclerView shows nothing instead of failing.
            return mAccounts == null ? 0 : mAccounts.size();
        }
    };
}
