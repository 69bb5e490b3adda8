/*
 * Shows a grid of at most four categories taken from a list that the caller supplies. Each item
 * loads its icon through the image loader. If the cached icon file is a GIF, the item plays it as
 * an animated drawable. Tapping an item logs an event and opens BaseClassifyActivity with that
 * category's name and category value. The animated drawables are kept in a map of soft references
 * keyed by file path, so startGif, stopGif and recycleGif act on all of them together.
 * SquareFragment starts them when scrolling stops, stops them while the list scrolls, and recycles
 * them on detach.
 */
package com.leo.privacyshare.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.network.model.ClassifyBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.GifFileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * @Content 分类管理视图
 */
public class ClassifyView extends LinearLayout {
    private static final String TAG = "ClassifyView";
    /**
     * The constructor casts its Context to Activity, so it must be given an Activity or a
     * ClassCastException is thrown. The click handler uses this field to start
     * BaseClassifyActivity.
     */
    private Activity context;

    public ClassifyView(Context context, List<ClassifyBean> beans) {
        super(context);
        this.context = (Activity) context;
        inflate(context, R.layout.discovery_classify, this);
        mClassifyGrid = (GridView) findViewById(R.id.classify_list);
        // The caller's list is stored by reference. updateBeans later clears and refills that same
        // list object.
        mClassifyBeans = beans;
        // Field initializers run before the constructor body, so the adapter already exists when
        // it is set here.
        mClassifyGrid.setAdapter(mClassifyAdapter);
    }
    public void updateBeans(List<ClassifyBean> beans){
        // The grid must be notified after the list is refilled; otherwise its counts and positions
        // no longer match the data.
        mClassifyBeans.clear();
        mClassifyBeans.addAll(beans);
        mClassifyAdapter.notifyDataSetChanged();
    }
    private void setClassGif(ImageView imageView, File file) {
        // The decoded drawable replaces any earlier map entry for the same absolute path, then the
        // view shows the drawable just stored.
        GifDrawable gifDrawable = GifLoader.load(file);
        mGifMap.put(file.getAbsolutePath(), new SoftReference<GifDrawable>(gifDrawable));
        imageView.setImageDrawable(mGifMap.get(file.getAbsolutePath()).get());
    }

    /**
     * These are the action codes for gifManager. Any other value makes it do nothing.
     */
    private static final int START_GIF = 1;
    private static final int STOP_GIF = 2;
    private static final int RECYCLE_GIF = 3;

    public void stopGif(){
        gifManager(STOP_GIF);
    }

    public void startGif() {
        gifManager(START_GIF);
    }

    public void recycleGif() {
        gifManager(RECYCLE_GIF);
    }

    /**
     * Skips entries whose soft reference was cleared or whose drawable is already recycled. After
     * RECYCLE_GIF, later START_GIF calls have no effect on those entries.
     */
    private void gifManager(int type) {
        for (Map.Entry<String, SoftReference<GifDrawable>> entry : mGifMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().get() != null && !entry.getValue().get().isRecycled()) {
                switch (type) {
                    case START_GIF:
                        entry.getValue().get().start();
                        break;
                    case STOP_GIF:
                        entry.getValue().get().stop();
                        break;
                    case RECYCLE_GIF:
                        entry.getValue().get().recycle();
                        break;
                }
            }
        }
    }

    /**
     * Only used as a holder of the item's two child views, stored in the view tag so the GridView
     * can reuse converted views.
     */
    private final class ClassifyHolder extends RecyclerView.ViewHolder {
        private GifImageView gifImage;
        private TextView nameText;

        public ClassifyHolder(View itemView) {
            super(itemView);
            gifImage = (GifImageView) itemView.findViewById(R.id.classify_icon);
            nameText = (TextView) itemView.findViewById(R.id.classify_name);
        }
    }

    private List<ClassifyBean> mClassifyBeans = new ArrayList<>();
    private GridView mClassifyGrid;
    /**
     * Soft references let the runtime drop drawables under memory pressure. gifManager skips
     * entries cleared this way.
     */
    private Map<String, SoftReference<GifDrawable>> mGifMap = new HashMap<>();
    private BaseAdapter mClassifyAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Caps the count at four. For example, 7 categories show the first 4, and 3 categories
            // show all 3.
            return mClassifyBeans.size() > 4 ? 4 : mClassifyBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return mClassifyBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ClassifyHolder holder;
            if (view == null) {
                // The item is inflated with no parent, so any layout params on the item root in
                // its XML are not applied.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_classify_item, null);
                holder = new ClassifyHolder(view);
                view.setTag(holder);
            } else {
                holder = (ClassifyHolder) view.getTag();
            }
            final ClassifyBean bean = mClassifyBeans.get(position);
            // An empty or null name hides the label instead of showing blank text.
            if (!TextUtils.isEmpty(bean.getmClassifyName())) {
                holder.nameText.setText(bean.getmClassifyName());
                holder.nameText.setVisibility(View.VISIBLE);
            } else
                holder.nameText.setVisibility(View.GONE);

            final String url = bean.getmClassifyUrl();
            final GifImageView gifImage = holder.gifImage;
            // Tagging the view with the URL lets later loader callbacks check whether this view
            // has since been rebound to another item. The default icon shows until loading ends.
            gifImage.setTag(url);
            gifImage.setImageResource(R.drawable.icon_group_default);
            // Asks for a 50dp square decode.
            ImageLoader.getInstance().loadImage(url, new ImageSize(DensityUtils.dp2px(App.getContext(), 50), DensityUtils.dp2px(App.getContext(), 50)),
                    ImageOptions.getDefaultOptions(), new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            gifImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Only resets a view still bound to this URL, so a failed load for an
                            // old item does not overwrite the newer item's icon.
                            if (imageUri.equals(gifImage.getTag())) {
                                gifImage.setImageResource(R.drawable.icon_group_default);
                                gifImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            gifImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (imageUri.equals(gifImage.getTag())) {
                                // Looks up the file the loader cached for this URL. A GIF there
                                // becomes an animated drawable. A non-GIF file, or no file at all,
                                // falls back to the decoded bitmap.
                                File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                if (imageFile != null) {
                                    if (GifFileUtil.isGif(imageFile.getAbsolutePath())) {
                                        setClassGif(gifImage, imageFile);
                                    } else
                                        gifImage.setImageBitmap(loadedImage);
                                } else
                                    gifImage.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
            // A new listener is set on every bind and captures this position's bean, so reused
            // views open the category they currently show.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.onEvent("dis_classify_clk", bean.getmClassifyName());
                    Intent intent = new Intent(context, BaseClassifyActivity.class);
                    intent.putExtra("extra_classify_name", bean.getmClassifyName());
                    intent.putExtra("extra_category", bean.getmCategory());
                    context.startActivity(intent);
                }
            });
            return view;
        }
    };
}
