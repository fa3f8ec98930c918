package com.drarivik.everydayhalf;

import android.app.Application;

import com.drarivik.everydayhalf.data.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the shared Volley queue and the image loader before any screen uses them. Each
 * displayImage call passes its own DisplayImageOptions, so the default configuration is enough.
 */
public class EverydayHalfApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		RequestManager.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
