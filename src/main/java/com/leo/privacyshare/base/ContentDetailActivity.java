/*
 * Shows one image or GIF full screen and closes on a tap almost anywhere. onCreate either takes
 * the item from intent extras or fetches it by file id through MessageManager; both paths end in
 * loadImage. loadImage asks ImageLoader for the file and, on completion, places the result in
 * photoView, altPhotoView or the GIF view by item type and aspect ratio. The progress view, error
 * view and photo container are switched by the fetch and loading callbacks, and each tap-to-close
 * path goes through the overridden finish.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.MainThreadHelper;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageManager;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.GifLoader;

import java.io.File;
import java.io.FileNotFoundException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class ContentDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ContentDetailActivity.class.getSimpleName();
    BaseItem detail;
    View photoContainer;
    View errorView;
    private PhotoView photoView;
    private PhotoView altPhotoView;
    private GifImageView gifView;
    private View progressView;
    private MyBaseBean shareBean;
    /**
     * Read from extra_from: 0 means the item arrives in the intent, any other value means it is
     * fetched by file id.
     */
    private int from = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail);
        photoView = (PhotoView) this.findViewById(R.id.image_view);
        altPhotoView = (PhotoView) this.findViewById(R.id.alt_image_view);
        gifView = (GifImageView) this.findViewById(R.id.gif_img);
        photoContainer = this.findViewById(R.id.pv_container);
        progressView = findViewById(R.id.progress);
        errorView = findViewById(R.id.iv_show_error);
        gifView.setOnClickListener(this);
        // Taps on either photo view close the screen, as do clicks on the progress, container,
        // error, close button and GIF views handled in onClick.
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });

        altPhotoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });


        findViewById(R.id.progress).setOnClickListener(this);
        findViewById(R.id.pv_container).setOnClickListener(this);
        findViewById(R.id.iv_show_error).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        Intent intent = getIntent();
        from = intent.getIntExtra("extra_from", 0);

        if (from == 0) {
            shareBean = (MyBaseBean) intent.getSerializableExtra("extra_share_base");
            detail = (BaseItem) intent.getSerializableExtra("extra_base_resource");
            loadImage();
        } else {
            String fileId = intent.getStringExtra("extra_file_id");
            progressView.setVisibility(View.VISIBLE);
            // The result arrives in a callback while the progress view stays visible. A response
            // with ok true and non-null data is wrapped in a BaseItem, given the signed-in
            // account's avatar and loaded; any other response, or an error, shows the error view
            // in place of the photo container.
            MessageManager.Instance.loadFileDetail(fileId, new XbaseSubscriber() {
                @Override
                public void onNext(Object o) {
                    super.onNext(o);
                    OkJson returnObj = (OkJson) o;
                    if (returnObj.ok && returnObj.data != null) {
                        detail = new BaseItem((BaseResourceModel) returnObj.data);
                        detail.avatar = AccountManager.getInstance().getAccountInfo().getAvatar();
                        loadImage();
                    } else {
                        BaseItem emptyItem = new BaseItem();
                        emptyItem.pinned = true;
                        emptyItem.file = "";
                        progressView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        photoContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    progressView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    photoContainer.setVisibility(View.GONE);
                }
            });
        }

        // Sizes the container to the screen width at the item's aspect ratio, and only when detail
        // is already set here. E.g. width 1080 and an 800x1200 item give 1200*1080/800 = 1620;
        // multiplying before dividing keeps integer precision, and detail.width must be non-zero.
        if (detail != null) {
            int targetWidth = DisplayUtils.getScreenWidth();
            int originWidth = detail.width;
            int originHeight = detail.height;
            int targetHeight = originHeight * targetWidth / originWidth;
            ViewGroup.LayoutParams params = photoContainer.getLayoutParams();
            params.height = targetHeight;
            photoContainer.setLayoutParams(params);
        }
    }

    @Override
    public void finish() {
        // Every finish replaces the default exit transition with zoom_out and plays no enter
        // animation for the screen underneath.
        super.finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After 300 ms the root gets a translucent black background given as an ARGB string;
        // runOnUiThread puts the view change on the UI thread whichever thread runs the delayed
        // task.
        MainThreadHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.root).setBackgroundColor(Color.parseColor("#e5000000"));
                    }
                });
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        // All five listed views close the screen; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.progress:
            case R.id.btn_close:
            case R.id.gif_img:
            case R.id.pv_container:
            case R.id.iv_show_error:
                finish();
                break;
        }
    }

    final void loadImage() {
        // A width-to-height ratio below 0.75 marks a tall image: 600x1000 gives 0.6 and goes to
        // photoView, while 900x1000 gives 0.9 and goes to altPhotoView with the close button
        // hidden. The float casts matter because integer division would give 0 whenever width is
        // smaller than height.
        final boolean isLongImg = (float) detail.width / (float) detail.height < 0.75f;
        String originFileUrl = detail.file;
        String suffix = originFileUrl.substring(originFileUrl.indexOf(':'));
        String wholeData = "networkcrypto" + suffix;
        ImageLoader.getInstance().loadImage(wholeData, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressView.setVisibility(View.VISIBLE);
                photoContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressView.setVisibility(View.GONE);
                // Only a FileNotFoundException cause shows the error view; other failures just
                // hide the progress view.
                if (failReason.getCause() instanceof FileNotFoundException) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressView.setVisibility(View.GONE);
                if (detail.type == BaseItem.ItemType.GIF) {
                    // GIFs are decoded from the loader's disk-cache file, since a Bitmap holds a
                    // single frame; without a cache file the bitmap goes to photoView. A null
                    // decode still switches to the GIF view, only without a new drawable.
                    File cacheFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    if (cacheFile != null) {
                        GifDrawable drawable = GifLoader.load(cacheFile);
                        if (drawable != null) {
                            gifView.setImageDrawable(drawable);
                        }
                        gifView.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                    } else
                        photoView.setImageBitmap(loadedImage);
                } else {
                    if (isLongImg) {
                        photoView.setImageBitmap(loadedImage);
                        altPhotoView.setVisibility(View.GONE);
                    } else {
                        altPhotoView.setImageBitmap(loadedImage);
                        findViewById(R.id.btn_close).setVisibility(View.GONE);
                    }
                }
                // The container shown in onLoadingStarted is hidden again once the image has been
                // placed.
                photoContainer.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
