package com.dalbetix.Inc;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Settings of the image loader that shows dish and user pictures.
 */
public class MyConfig {

    public static ImageLoaderConfiguration setImageLoader(Context ctx) {
        return new ImageLoaderConfiguration.Builder(ctx)
                .defaultDisplayImageOptions(MyDisplayImageOptions(0))
                .build();
    }

    /** Cached pictures with corners rounded by the given radius in pixels. */
    public static DisplayImageOptions MyDisplayImageOptions(int radius) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(radius))
                .build();
    }
}
