/*
 * Binds BaseMemberBean entries to rows that show the avatar, name, formatted save count, a gender
 * icon, and a badge on the first row only. BaseRecyclerAdapter hands each row's data object to
 * bindViewHolder and gets new holders from createViewHolder. Taps on a row reach the listener
 * given at construction, together with the holder's position.
 */
package com.leo.privacyshare.basedetail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.recycler.BaseRecyclerAdapter;

import java.util.List;

public final class MemberAdapter extends BaseRecyclerAdapter {
	private DisplayImageOptions avatarOptions;
	private OnItemClickListener listener;

	public MemberAdapter(List<BaseMemberBean> data, OnItemClickListener listener) {
		super(data);
		this.listener = listener;
		// Avatar options are fetched once and reused for every row.
		avatarOptions = AppUtils.getAvatarOptions();
	}

	@Override protected final void bindViewHolder(RecyclerView.ViewHolder holder, Object data, int position) {
		// The base adapter's data must hold BaseMemberBean objects, or this cast throws.
		BaseMemberBean bean = (BaseMemberBean) data;
		MemberViewHolder h = (MemberViewHolder) holder;
		ImageLoader.getInstance().displayImage(bean.avatar, h.avatar, avatarOptions);
		h.nameView.setText(bean.name);
		h.countView.setText(DisplayUtils.formatCount(bean.nSave));
		// Visibility is set in both branches because holders are recycled; without the GONE
		// branch, a reused row could keep the first row's badge.
		if (position == 0) {
			h.topBadge.setVisibility(View.VISIBLE);
		} else {
			h.topBadge.setVisibility(View.GONE);
		}
		// Gender 0 and 1 pick an icon; any other value (-1, not set) shows none.
		if (bean.gender == 0) {
			h.genderIcon.setImageResource(R.drawable.ic_male);
		} else if (bean.gender == 1) {
			h.genderIcon.setImageResource(R.drawable.place_holder_female);
		} else {
			// Clearing the drawable removes any icon left from a previous binding of this reused
			// holder.
			h.genderIcon.setImageDrawable(null);
		}
	}

	@Override public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		View root =
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
		MemberViewHolder holder = new MemberViewHolder(root);
		// The listener is attached once per holder at creation, not on each bind.
		holder.setListener(listener);
		return holder;
	}

	@SuppressWarnings("unused") public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	static final class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * view
		 */
		CircleImageView avatar;
		ImageView genderIcon, topBadge;
		TextView nameView, countView;
		/**
		 * object
		 */
		private OnItemClickListener listener;

		public MemberViewHolder(View itemView) {
			super(itemView);
			avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
			topBadge = (ImageView) itemView.findViewById(R.id.top_badge);
			nameView = (TextView) itemView.findViewById(R.id.name);
			countView = (TextView) itemView.findViewById(R.id.count);
			genderIcon = (ImageView) itemView.findViewById(R.id.gender);
			itemView.setOnClickListener(this);
		}

		public final void setListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		/**
		 * Taps are dropped while no listener is set; the position reported is the holder's
		 * position at the time of the tap.
		 */
		@Override public final void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(v, getPosition());
			}
		}
	}
}
