/*
 * Shows the flow an app follows: a local ImageServer serves two PNGs, Robolectric fakes a mounted
 * SD card with free space and builds an Activity, the ImageCache singleton is initialised with its
 * Application, and loadImage puts each image into an ImageView at half its size. awaitBitmap then
 * idles the main looper until each view shows a bitmap, and the shown size is printed.
 */
package com.talmevio.library.cache;

import static com.talmevio.library.cache.ImageServer.awaitBitmap;
import static com.talmevio.library.cache.ImageServer.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Example: an Activity loads two images over HTTP into its ImageViews, as an app does.
 * Run with: mvn -q test -Dtest=ImageCacheExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheExample {

	@Test
	public void loadTwoImages() throws Exception {
		try (ImageServer server = new ImageServer()) {
			// A mounted SD card with 16 MiB free.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Block count, free and available blocks are all 4096, and at 4 KiB per block that
			// gives 4096 × 4096 bytes.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);

			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Initialised before the first loadImage call.
			ImageCache.getInstance().init(activity.getApplication());

			String[] urls = { server.serve(image(320, 240), 0), server.serve(image(240, 320), 0) };
			LinearLayout layout = new LinearLayout(activity);
			ImageView[] views = { new ImageView(activity), new ImageView(activity) };
			for (ImageView view : views) {
				layout.addView(view);
			}
			activity.setContentView(layout);

			ImageCache.getInstance().loadImage(views[0], urls[0], 160, 120, Bitmap.Config.ARGB_8888);
			ImageCache.getInstance().loadImage(views[1], urls[1], 120, 160, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < views.length; i++) {
				Bitmap shown = awaitBitmap(views[i], null);
				System.out.println(urls[i] + " -> " + shown.getWidth() + "x" + shown.getHeight());
			}
		}
	}
}
