/*
 * Lets the user browse five fixed image files at the root of external storage in a wallpaper
 * widget. When the activity pauses, the image that is current becomes the chat wallpaper.
 */
package com.ixrero.vkchat.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import com.ixrero.vkchat.R;
import com.ixrero.vkchat.WallpaperManager;
import com.ixrero.vkchat.widget.WallpaperViewWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for selecting wallpaper
 */
public class WallpaperSelectActivity extends CompatRoboActivity {
	
	private WallpaperViewWidget wallpaperViewWidget;
	
	private void initLayout() {
		setContentView(R.layout.wallpaper_select_activity);
		wallpaperViewWidget = (WallpaperViewWidget) findViewById(R.id.wallpaper_choser);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, which initLayout calls.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		initLayout();
		
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		List<String> imagePaths = new ArrayList<String>();
		imagePaths.add(sdCard + "/wp_1.jpg");
		imagePaths.add(sdCard + "/wp_2.jpg");
		imagePaths.add(sdCard + "/wp_3.jpg");
		imagePaths.add(sdCard + "/wp_4.png");
		imagePaths.add(sdCard + "/wp_5.png");
		
		wallpaperViewWidget.addImagesFromPath(imagePaths);
		wallpaperViewWidget.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The wallpaper chosen when leaving becomes the chat background.
		Bitmap wallpaper = BitmapFactory.decodeFile(wallpaperViewWidget.getCurrentWallpaperPath());
		// decodeFile returns null when the file cannot be decoded, and then the wallpaper is left
		// as it was.
		if (wallpaper != null) {
			WallpaperManager.setCurrentWallpaper(new BitmapDrawable(getResources(), wallpaper));
		}
	}

}
