/*
 * Feed holder for still images: it inflates a picture layout, has the base class load the image,
 * and sizes the picture to full width at the item's aspect ratio. A picture whose scaled height
 * would exceed the view width is cut to a square, and an overflow hint is shown. The download
 * callbacks are empty, so this holder does not react to progress, failure or success.
 */
package com.leo.privacyshare.base.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.feed.FeedViewHolder;
import com.leo.privacyshare.utils.LogUtils;

public final class ImageHolder extends FeedViewHolder {

    private View overflowHint;

    public ImageHolder(final View itemView) {
        super(itemView);
    }

    /**
     * Left empty because still images need no progress, retry or playback handling in this holder.
     */
    @Override
    public final void onProgress(final int progress) {
    }

    @Override
    public final void onFailed() {
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    protected final void initViews() {
        super.initViews();
        View layout = View.inflate(App.getContext(), R.layout.list_item_feed_image, null);
        picture = (ImageView) layout.findViewById(R.id.feed_image);
        overflowHint = layout.findViewById(R.id.overflow_hint);

        addContentView(layout);
    }

    @Override
    protected final void bindData() {
        super.bindData();
        loadImage();
        LogUtils.debug("ImageHolder", "w = " + item.width + " h = " + item.height);
        // full width, height scaled to keep the item's aspect ratio
        ViewGroup.LayoutParams layoutParams = picture.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (item.height != 0 && item.width != 0) {
            layoutParams.height = (int) ((float) item.height * viewWidth / item.width);
        } else {
            layoutParams.height = viewWidth;
        }
        // images taller than wide are cut to a square
        boolean isOverflow;
        // E.g. a 300x600 item in a 1080-wide view scales to 2160, which is over 1080, so the
        // height becomes 1080 and the hint is shown.
        if (layoutParams.height > viewWidth) {
            layoutParams.height = viewWidth;
            isOverflow = true;
        } else {
            isOverflow = false;
        }
        picture.setLayoutParams(layoutParams);
        if (isOverflow) {
            overflowHint.setVisibility(View.VISIBLE);
        } else {
            overflowHint.setVisibility(View.GONE);
        }
    }
}
