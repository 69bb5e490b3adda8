/*
 * Feeds a RecyclerView with rows, each a media item, a native ad slot or a single footer row that
 * holds a loading animation. setItems replaces the whole list and resets ad state, while addItems
 * appends a page; while a footer is present it stays last, and new items and ads go before it. As
 * rows come into view, onItemShown splices an ad row in at that position, or stores the position
 * in adPosition when the list is too short and retries on the next addItems. When an ad finishes
 * loading, the shared listener finds its row and refreshes it, and onBindViewHolder shows it
 * through whichever loader holds it.
 */
package com.leo.privacyshare.basedetail;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.ad.loader.AdLoader;
import com.leo.ad.loader.AdLoaderFactory;
import com.leo.ad.loader.listener.AdLoadListener;
import com.leo.ad.model.AdIdentifier;
import com.leo.ad.model.NativeAd;
import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.feed.FeedViewHolder;
import com.leo.privacyshare.base.feed.FeedViewHolder.OnFeedActionListener;
import com.leo.privacyshare.base.holder.GifHolder;
import com.leo.privacyshare.base.holder.ImageHolder;
import com.leo.privacyshare.base.holder.VideoHolder;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "BaseItemAdapter";
	private static final int IMAGE_VIEW_TYPE = BaseItem.ItemType.IMAGE;
	private static final int VIDEO_VIEW_TYPE = BaseItem.ItemType.VIDEO;
	private static final int GIF_VIEW_TYPE = BaseItem.ItemType.GIF;
	private static final int AD_VIEW_TYPE = 4;
	private static final int TITLE_VIEW_TYPE = 5;
	protected DisplayImageOptions displayOptions = ImageOptions.getDefaultOptions();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private List<AdapterRow> items = new ArrayList<>();
	private Map<Integer, NativeAd> adsByPosition = new HashMap<>();
	/**
	 * Positions onItemShown has already handled, so each position triggers at most one ad request
	 * until setItems clears the set.
	 */
	private Set<Integer> requestedPositions = new HashSet<>();
	// position still waiting for an ad until enough items are loaded, -1 if none
	private int adPosition = -1;
	/**
	 * Serves ads for every shown position except 3 and is gated by the "ad.baseflow.other"
	 * setting.
	 */
	private AdLoader otherAdLoader;
	/**
	 * Serves only position 3 and is gated by the "ad.baseflow.first" setting.
	 */
	private AdLoader firstAdLoader;
	private View footerView;
	private AnimationDrawable loadingAnimation;
	private OnFeedActionListener clickListener;
	/**
	 * Compares the loaded ad with each ad row by equals and refreshes the first match; an ad with
	 * no row in the list is ignored.
	 */
	private AdLoadListener adListener = new AdLoadListener() {
		@Override
		public final void onAdLoaded(NativeAd nativeAd, AdIdentifier adIdentifier) {
			super.onAdLoaded(nativeAd, adIdentifier);
			int index = -1;
			for (AdapterRow row : items) {
				if (row.viewType == AD_VIEW_TYPE && nativeAd.equals(row.ad)) {
					index = items.indexOf(row);
					break;
				}
			}
			if (index != -1) {
				notifyItemChanged(index);
			}
		}
	};

	/**
	 * Both loaders report to the same listener, which finds the row regardless of which loader
	 * produced the ad.
	 */
	public BaseItemAdapter() {
		otherAdLoader = AdLoaderFactory.create(2);
		firstAdLoader = AdLoaderFactory.create(1);

		firstAdLoader.setAdListener(adListener);
		otherAdLoader.setAdListener(adListener);
	}

	private List<AdapterRow> toRows(List<BaseItem> data) {
		List<AdapterRow> rows = new ArrayList<>();
		for (BaseItem item : data) {
			rows.add(new AdapterRow(item));
		}
		return rows;
	}

	/**
	 * With a footer, rows go in just before it: 9 items plus a footer (count 10), adding 5 inserts
	 * at index 9 and notifies range 15-1-5 = 9, length 5. Without a footer, a list that was empty
	 * before gets a full refresh instead of a range insert.
	 */
	public final void addItems(List<BaseItem> datas) {
		LogUtils.debug(TAG, "size = " + datas.size());
		List<AdapterRow> rows = toRows(datas);

		if (footerView != null) {
			items.addAll(getItemCount() - 1, rows);
			notifyItemRangeInserted(getItemCount() - 1 - rows.size(), rows.size());
		} else {
			items.addAll(rows);
			if (items.size() > rows.size()) {
				notifyItemRangeInserted(getItemCount() - rows.size(), rows.size());
			} else {
				notifyDataSetChanged();
			}
		}

		// A position that waited for more rows is retried now; the retry always goes through
		// insertAdAt.
		if (adPosition != -1) {
			LogUtils.debug(TAG, "ad position : " + adPosition);
			insertAdAt(adPosition);
		}
	}

	/**
	 * Releases both loaders and clears the requested positions and pending position, so ads are
	 * asked for again as rows reappear. The footer row is dropped without its own removal notice;
	 * the full refresh covers it.
	 */
	public final void setItems(List<BaseItem> items) {
		if (firstAdLoader != null) {
			firstAdLoader.release();
		}
		if (otherAdLoader != null) {
			otherAdLoader.release();
		}
		requestedPositions.clear();
		adPosition = -1;
		this.items.clear();
		footerView = null;
		List<AdapterRow> rows = toRows(items);
		this.items.addAll(rows);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first row whose item equals the argument. Afterwards, if fewer than 10 rows
	 * remain (ads and footer included) and a footer is shown, the last row, the footer, is removed
	 * too.
	 */
	public final void removeItem(BaseItem item) {
		for (AdapterRow row : items) {
			if (row.item != null && row.item.equals(item)) {
				int pos = items.indexOf(row);
				items.remove(pos);
				notifyItemRemoved(pos);
				break;
			}
		}
		if (items.size() < 10 && footerView != null) {
			items.remove(items.size() - 1);
			// After the removal, items.size() equals the index the footer had.
			notifyItemRemoved(items.size());
			footerView = null;
		}
	}

	/**
	 * The three media types share one layout and differ only in holder class. An ad gets an empty
	 * RelativeLayout the loader fills later, and the footer wraps footerView, so addFooter must
	 * run first. Any other type throws.
	 */
	@Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		switch (viewType) {
			case IMAGE_VIEW_TYPE:
			case VIDEO_VIEW_TYPE:
			case GIF_VIEW_TYPE:
				View inflate = LayoutInflater.from(App.getContext()).inflate(R.layout.item_photo_container, parent, false);
				switch (viewType) {
					case VIDEO_VIEW_TYPE:
						holder = new VideoHolder(inflate);
						break;
					case GIF_VIEW_TYPE:
						holder = new GifHolder(inflate);
						break;
					default:
						holder = new ImageHolder(inflate);
						break;
				}
				break;
			case AD_VIEW_TYPE:
				RelativeLayout adContainer = new RelativeLayout(App.getContext());
				holder = new ContainerViewHolder(adContainer);
				break;
			case TITLE_VIEW_TYPE:
				holder = new TitleViewHolder(footerView);
				break;
			default:
				throw new IllegalStateException("no this type");
		}
		return holder;
	}

	@Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case IMAGE_VIEW_TYPE:
			case VIDEO_VIEW_TYPE:
			case GIF_VIEW_TYPE:
				// The listener is set again on every bind because holders are reused across rows.
				FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
				feedViewHolder.bind(items.get(position).item);
				feedViewHolder.setListener(clickListener);
				break;
			case AD_VIEW_TYPE:
				// Each loader is asked whether it holds this ad, and the one that does draws it
				// into the container; a row whose ad is null is left empty.
				RelativeLayout container = (RelativeLayout) holder.itemView;
				NativeAd oldAd = items.get(position).ad;
				if (oldAd != null && otherAdLoader.hasAd(oldAd)) {
					otherAdLoader.showAd(oldAd, container);
				}
				if (oldAd != null && firstAdLoader.hasAd(oldAd)) {
					firstAdLoader.showAd(oldAd, container);
				}
				break;
		}
	}

	@Override public final int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override public final int getItemViewType(int position) {
		return items.get(position).viewType;
	}

	/**
	 * Appends the footer row at the end; the view is kept in footerView and only wrapped once
	 * RecyclerView creates its holder.
	 */
	public final void addFooter(View footer) {
		footerView = footer;
		items.add(new AdapterRow(TITLE_VIEW_TYPE));
		notifyItemInserted(items.size() - 1);
	}

	/**
	 * Stops the animation first, then removes the last row, which is the footer whenever
	 * footerView is set.
	 */
	public final void removeFooter() {
		if (loadingAnimation != null) {
			loadingAnimation.stop();
		}
		if (footerView != null) {
			int pos = items.size() - 1;
			items.remove(pos);
			footerView = null;
			notifyItemRemoved(pos);
		}
	}

	/**
	 * loadingAnimation is only assigned when the footer holder is created, so before that these
	 * calls do nothing and isLoading returns false.
	 */
	public final void startLoadingAnimation() {
		if (loadingAnimation != null) {
			loadingAnimation.start();
		}
	}

	public final void stopLoadingAnimation() {
		if (loadingAnimation != null) {
			loadingAnimation.stop();
		}
	}

	public final boolean isLoading() {
		return loadingAnimation != null && loadingAnimation.isRunning();
	}

	public final boolean isFooterShown() {
		return footerView != null;
	}

	/**
	 * Fetches the thumbnail of the content row at position into the image loader's caches, under
	 * the same address the row loads it from. Other rows and positions are skipped.
	 */
	public final void preloadThumbnails(int position) {
		if (position >= 0 && position < items.size() && items.get(position).item != null) {
			String thumbnail = items.get(position).item.thumbnail;
			// Thumbnails without ':' are skipped; substring keeps the colon, so "s:rest" becomes
			// "networkcrypto:rest".
			if (!TextUtils.isEmpty(thumbnail) && thumbnail.contains(":")) {
				imageLoader.loadImage("networkcrypto" + thumbnail.substring(thumbnail.indexOf(':')), displayOptions, null);
			}
		}
	}

	public final void setClickListener(OnFeedActionListener listener) {
		clickListener = listener;
	}

	/**
	 * Position 3 uses the first loader and its own setting; every other position goes to
	 * insertAdAt. When the setting is off, the position still counts as requested and gets no ad.
	 */
	@SuppressWarnings("unused") public final void onItemShown(int position) {
		if (!requestedPositions.contains(position)) {
			requestedPositions.add(position);
			LogUtils.debug(TAG, "position = " + position);
			if (position != 3) {
				insertAdAt(position);
			} else if (PreferenceUtils.getInt("ad.baseflow.first") == 1) {
				// An ad may be appended at position == size only when there is no footer. With 3
				// items and no footer, position 3 appends; with 3 items plus a footer (size 4),
				// position 4 waits in adPosition.
				if (position <= items.size() && (footerView == null || position != items.size())) {
					adPosition = -1;
					NativeAd ad = firstAdLoader.obtainAd();
					adsByPosition.put(position, ad);
					AdapterRow row = new AdapterRow(ad);
					items.add(position, row);
					notifyItemInserted(position);
				} else {
					adPosition = position;
				}
			}
		}
	}

	/**
	 * Inserting shifts every later row down by one. A position past the end, or one that would
	 * land after the footer, is stored in adPosition for the next addItems.
	 */
	private void insertAdAt(int position) {
		if (PreferenceUtils.getInt("ad.baseflow.other") == 1) {
			if (position <= items.size() && (footerView == null || position != items.size())) {
				adPosition = -1;
				NativeAd ad = otherAdLoader.obtainAd();
				adsByPosition.put(position, ad);
				AdapterRow row = new AdapterRow(ad);
				items.add(position, row);
				notifyItemInserted(position);
			} else {
				adPosition = position;
			}
		}
	}

	/**
	 * Releases both loaders; ad rows already in the list remain.
	 */
	public final void destroyAds() {
		if (otherAdLoader != null) {
			otherAdLoader.release();
		}
		if (firstAdLoader != null) {
			firstAdLoader.release();
		}
	}

	/**
	 * Holds exactly one kind of row: a footer (type only), an ad, or a media item; the other
	 * fields stay null.
	 */
	private final class AdapterRow {
		private int viewType;
		private BaseItem item;
		private NativeAd ad;

		private AdapterRow(int viewType) {
			this.viewType = viewType;
		}

		@SuppressWarnings("unused") public AdapterRow(NativeAd ad) {
			viewType = AD_VIEW_TYPE;
			this.ad = ad;
		}

		/**
		 * GIF maps to GIF_VIEW_TYPE (GifHolder) and IMAGE to IMAGE_VIEW_TYPE
		 * (ImageHolder). Any other type maps to VIDEO_VIEW_TYPE (VideoHolder).
		 */
		public AdapterRow(BaseItem item) {
			this.item = item;
			if (item.type == BaseItem.ItemType.GIF) {
				viewType = GIF_VIEW_TYPE;
			} else {
				if (item.type == BaseItem.ItemType.IMAGE) {
					viewType = IMAGE_VIEW_TYPE;
				} else {
					viewType = VIDEO_VIEW_TYPE;
				}
			}
		}
	}

	/**
	 * Creating this holder replaces the adapter's loadingAnimation with the one in this view. The
	 * footer view must contain an ImageView with id loading_animation whose drawable is an
	 * AnimationDrawable, or the cast fails.
	 */
	private final class TitleViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		public TitleViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title);
			ImageView loading = (ImageView) itemView.findViewById(R.id.loading_animation);
			loadingAnimation = (AnimationDrawable) loading.getDrawable();
		}
	}

	private final class ContainerViewHolder extends RecyclerView.ViewHolder {
		private RelativeLayout container;

		/**
		 * itemView must be a RelativeLayout; onCreateViewHolder always passes one.
		 */
		public ContainerViewHolder(View itemView) {
			super(itemView);
			container = (RelativeLayout) itemView;
		}
	}
}
