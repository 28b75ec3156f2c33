/*
 * Shows one image full screen, first as a thumbnail and then at full size, and closes when the
 * image is tapped. Both URLs come from Intent extras; the activity finishes before any loading if
 * either is missing or empty. On Lollipop and later, the thumbnail is shown during the
 * shared-element enter transition, and the full-size load starts when that transition ends. On
 * older versions, the full-size load is chained to the thumbnail's completion.
 */
package com.larvalabs.myapps.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class FullScreenImageActivity extends Activity {

    public static final String EXTRA_THUMBNAIL_URL = "thumbnail_url";
    public static final String EXTRA_IMAGE_URL = "image_url";

    private String thumbnailUrl;
    private String imageUrl;

    private DisplayImageOptions imageOptions;

    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_image);

        // Both extras are required; missing or empty values close the activity before the image
        // view is even looked up.
        imageUrl = getIntent().getExtras().getString(EXTRA_IMAGE_URL, null);
        thumbnailUrl = getIntent().getExtras().getString(EXTRA_THUMBNAIL_URL, null);

        if (imageUrl == null || TextUtils.isEmpty(imageUrl) || thumbnailUrl == null || TextUtils.isEmpty(thumbnailUrl)) {
            Util.log("Missing image url, bailing out.");
            finish();
            return;
        }

        // Disk and memory caching let a repeated full-size load be served from cache.
        // IN_SAMPLE_POWER_OF_2 decodes large images scaled down by powers of two.
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        imageOptions = imageOptionsBuilder.build();

        mImageView = (ImageView) findViewById(R.id.image);
        // A tap anywhere on the image closes the activity.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadThumbnailImage(false);
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    System.out.println("#¤ ActivityB.onTransitionStart - Enter");
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    System.out.println("#¤ ActivityB.onTransitionEnd - Enter");
                    // The full-size load waits for the transition to end, so the animation runs
                    // with the thumbnail alone.
                    loadFullSizeImage();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        } else {
            // Older versions have no shared-element transition, so the thumbnail's completion
            // starts the full-size load.
            loadThumbnailImage(true);
        }
    }

    private void loadFullSizeImage() {
        // displayImage binds the result to mImageView, replacing the thumbnail once the full image
        // is decoded.
        ImageLoader.getInstance().displayImage(imageUrl, mImageView, imageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                Util.log("Full size loading started: "+imageUrl);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Util.log("Full size loading failed.");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                Util.log("Full size loading complete.");
                // Asks the view to re-measure, since the full-size bitmap can have different
                // dimensions from the thumbnail.
                mImageView.requestLayout();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                Util.log("Full size loading cancelled.");
            }
        });
    }

    private void loadThumbnailImage(final boolean immediatelyLoadFullSize) {
        // loadImage is not bound to a view, so the bitmap is set by hand on completion. If loading
        // fails, nothing is shown and no full-size load follows.
        ImageLoader.getInstance().loadImage(thumbnailUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                mImageView.setImageBitmap(loadedImage);
                if (immediatelyLoadFullSize) {
                    loadFullSizeImage();
                }
            }
        });
    }
}
