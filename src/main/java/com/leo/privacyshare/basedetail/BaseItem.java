/*
 * Holds one shared media item (video, image or GIF) with its owner, size and counters, built
 * either from a BaseResourceModel or from a JSONBaseItemBean. Both constructors pass the raw type
 * code through ItemType.fromCode, so type holds one of the ItemType constants when set that way.
 * fromModels converts a list of models in order, and the class implements Serializable, so its
 * fields go through standard Java serialization.
 */
package com.leo.privacyshare.basedetail;

import com.leo.network.model.JSONBaseItemBean;
import com.leo.privacyshare.base.BaseResourceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BaseItem implements Serializable {
	public String description, file, resourceId, thumbnail,
			name, hash;
	public int type;
	/**
	 * Starts as an empty string rather than null, so it is non-null even after the no-argument
	 * constructor.
	 */
	public String ownerId = "";
	public String owner;
	public long uploadTime;
	public boolean flagged = false;
	public boolean pinned = false;
	public int width = 0;
	public int height = 0;
	public long likeCount = 0;
	public long viewCount = 0;
	public long saveCount = 0;
	public long videoLength = 0;
	public long length = 0;
	public long shareCount = 0;
	public String avatar = "";
	public boolean liked = false;
	public boolean hidden = false;
	public boolean pending = false;

	public BaseItem() {
	}

	/**
	 * owner, width, height and avatar keep their field defaults on this path.
	 */
	public BaseItem(BaseResourceModel base) {
		description = base.mDesc;
		type = ItemType.fromCode(base.mType);
		file = base.mFile;
		resourceId = base.mId;
		thumbnail = base.mThumb;
		name = base.mName;
		ownerId = base.mUid;
		uploadTime = base.mTsUpload;
		likeCount = base.mLikeCount;
		saveCount = base.mSaveCount;
		viewCount = base.nView;
		videoLength = base.mVideoLength;
		length = base.mLength;
		shareCount = base.mShareCount;
		liked = base.mLiked;
		hash = base.mHash;
	}

	/**
	 * bean.wh must hold at least two entries, width first and height second, or get throws.
	 * flagged, pinned, hidden and pending keep their defaults here.
	 */
	public BaseItem(JSONBaseItemBean bean) {
		description = bean.desc;
		type = ItemType.fromCode(bean.type);
		file = bean.file;
		resourceId = bean.id;
		thumbnail = bean.thumb;
		name = bean.name;
		hash = bean.hash;
		ownerId = bean.ownerId;
		owner = bean.owner;
		uploadTime = bean.tsUpload;
		width = bean.wh.get(0);
		height = bean.wh.get(1);
		likeCount = bean.nLike;
		viewCount = bean.nView;
		saveCount = bean.nSave;
		videoLength = bean.video_length;
		length = bean.length;
		shareCount = bean.nShare;
		avatar = bean.avatar;
		liked = bean.liked;
	}

	/**
	 * Parse list.
	 *
	 * @param bases the bases
	 * @return the list
	 */
	public static List<BaseItem> fromModels(List<BaseResourceModel> bases) {
		// Returns a new mutable list on every call; null or empty input gives an empty list, never
		// null.
		List<BaseItem> baseItems = new ArrayList<>();
		if (bases == null || bases.isEmpty()) {
			return baseItems;
		}
		for (BaseResourceModel base : bases) {
			baseItems.add(new BaseItem(base));
		}
		return baseItems;
	}

	/**
	 * Plain int constants instead of an enum, so the adapter can reuse 1 to 3 directly as
	 * RecyclerView view types.
	 */
	public static final class ItemType {
		public final static int VIDEO = 1;
		public final static int IMAGE = 2;
		public final static int GIF = 3;
		private final static int[] values = new int[] {
				VIDEO, IMAGE, GIF
		};

		/**
		 * 1 gives VIDEO and 3 gives GIF. 0, 2 and every other code fall back to IMAGE, so code 7
		 * gives IMAGE.
		 */
		public static int fromCode(int type) {
			return (type == 0) ? IMAGE : type == 1 ? VIDEO : type == 3 ? GIF : IMAGE;
		}

		protected ItemType() {
		}
	}
}
