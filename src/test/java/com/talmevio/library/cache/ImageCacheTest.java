/*
 * Robolectric tests for the ImageCache singleton, run against a local ImageServer whose every url
 * is new, so counting its hits tells a download apart from a memory or file hit. setUp fakes a
 * mounted SD card with 2 MiB free, initialises the cache with the application and starts the
 * server, which tearDown stops. loadImage tests pump the main looper through awaitBitmap until a
 * view's drawable changes, while getBitmap and decodeFixedBitmapFromDir are checked synchronously.
 */
package com.talmevio.library.cache;

import static com.talmevio.library.cache.ImageServer.awaitBitmap;
import static com.talmevio.library.cache.ImageServer.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
	private static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;
	private static final long MIB = 1024 * 1024;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ImageCache cache;
	private ImageServer server;

	@Before
	public void setUp() throws IOException {
		// The SD card is mounted with 2 MiB free (StatFs counts 4 KiB blocks).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 512, 512, 512);
		app = RuntimeEnvironment.getApplication();
		cache = ImageCache.getInstance();
		cache.init(app);
		server = new ImageServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	// loadImage

	@Test
	public void loadImageShowsDefaultThenScaledDownloadThenServesFromMemory() throws Exception {
		// An 80x40 source asked for at 20x10, so the expected result is an exact quarter-scale
		// bitmap.
		String url = server.serve(image(80, 40), 0);
		Bitmap defaultBitmap = Bitmap.createBitmap(4, 4, ARGB);
		ImageView view = new ImageView(app);
		cache.loadImage(view, url, 20, 10, ARGB, defaultBitmap);
		Drawable first = view.getDrawable();
		// The default bitmap is set synchronously, before any download finishes.
		assertSame(defaultBitmap, ((BitmapDrawable) first).getBitmap());
		Bitmap shown = awaitBitmap(view, first);
		assertSize(20, 10, shown);

		ImageView again = new ImageView(app);
		cache.loadImage(again, url, 20, 10, ARGB);
		// The second view gets the very same Bitmap instance at once, and a single server hit
		// shows no second download happened.
		assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
		assertEquals(1, server.hits(url));
	}

	@Test
	public void loadImageBySizeIdTakesTheDimension() throws Exception {
		String url = server.serve(image(200, 200), 0);
		ImageView view = new ImageView(app);
		// A dimension resource id replaces width and height; the 200x200 source is expected at
		// that square pixel size.
		cache.loadImage(view, url, android.R.dimen.app_icon_size);
		int size = app.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		assertSize(size, size, awaitBitmap(view, null));
	}

	@Test
	public void loadImageForceVertTurnsLandscapeUpright() throws Exception {
		String url = server.serve(image(80, 40), 0);
		ImageView view = new ImageView(app);
		// With the upright flag, an 80x40 landscape source comes back as 40x80.
		cache.loadImage(view, url, true);
		assertSize(40, 80, awaitBitmap(view, null));
	}

	@Test
	public void newerLoadImageIntoTheSameViewWins() throws Exception {
		// The older url answers after 500 ms, the newer at once, so the older download finishes
		// last.
		String older = server.serve(image(60, 30), 500);
		String newer = server.serve(image(30, 60), 0);
		ImageView view = new ImageView(app);
		cache.loadImage(view, older, 0, 0, ARGB);
		cache.loadImage(view, newer, 0, 0, ARGB);
		Bitmap shown = awaitBitmap(view, null);
		assertSize(30, 60, shown);
		// Waiting 700 ms, past the older delay, then idling lets any late result of the older load
		// reach the view; it must still show the newer bitmap.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());

		// An image from memory in between leaves the older download no hold on the view.
		String slow = server.serve(image(60, 30), 300);
		String inMemory = server.serve(image(10, 10), 0);
		String last = server.serve(image(20, 40), 0);
		ImageView other = new ImageView(app);
		// Loading inMemory into another view first puts it in memory, so the later load into view
		// is a synchronous hit.
		cache.loadImage(other, inMemory, 0, 0, ARGB);
		awaitBitmap(other, null);
		cache.loadImage(view, slow, 0, 0, ARGB);
		cache.loadImage(view, inMemory, 0, 0, ARGB);
		// Kept so awaitBitmap waits for a different drawable, which must be the last image, not
		// the slow one.
		Drawable hit = view.getDrawable();
		cache.loadImage(view, last, 0, 0, ARGB);
		assertSize(20, 40, awaitBitmap(view, hit));
	}

	@Test
	public void loadImageWithNullUrlOrViewDoesNothing() throws Exception {
		String url = server.serve(image(10, 10), 0);
		ImageView view = new ImageView(app);
		cache.loadImage(null, url, 10, 10, ARGB);
		cache.loadImage(view, null, 10, 10, ARGB);
		// 200 ms plus an idle gives a stray request time to reach the server; none may.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());
		assertEquals(0, server.hits(url));
	}

	// getBitmap

	@Test
	public void getBitmapGivesFullSizeGivenSizeOrUpright() {
		// getBitmap is synchronous; with only a url it returns the source at full size.
		String url = server.serve(image(80, 40), 0);
		assertSize(80, 40, cache.getBitmap(url));
		assertSize(20, 10, cache.getBitmap(url, 20, 10, ARGB, false));
		assertSize(40, 80, cache.getBitmap(url, true));
	}

	@Test
	public void getBitmapGivesNullForMissingImageClosedPortOrDroppedDownload() throws IOException {
		assertNull(cache.getBitmap(server.missing()));
		// A download that breaks off leaves no file behind, so the next call fetches it whole.
		String cut = server.serveCutOnce(image(64, 64));
		// The first request gets half the body and a dropped connection, so null; the second gets
		// the whole image, making two hits.
		assertNull(cache.getBitmap(cut));
		assertSize(64, 64, cache.getBitmap(cut));
		assertEquals(2, server.hits(cut));
		int port;
		// Binds a free loopback port and closes it again, so the url below points where nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertNull(cache.getBitmap("http://127.0.0.1:" + port + "/closed.png"));
	}

	// The file cache and the two memory levels

	@Test
	public void clearedImageComesBackFromItsStoredFile() throws Exception {
		String url = server.serve(image(40, 40), 0);
		ImageView view = new ImageView(app);
		cache.loadImage(view, url, 10, 10, ARGB);
		Bitmap first = awaitBitmap(view, null);
		cache.clear();

		ImageView again = new ImageView(app);
		cache.loadImage(again, url, 10, 10, ARGB);
		assertNull(again.getDrawable());
		Bitmap back = awaitBitmap(again, null);
		assertNotSame(first, back);
		assertSize(10, 10, back);
		// A new instance at the right size with still one hit means it was decoded from the stored
		// file, not downloaded.
		assertEquals(1, server.hits(url));
	}

	@Test
	public void eldestOfFortyOneMovesToTheSecondLevel() throws Exception {
		String url = server.serve(image(64, 64), 0);
		// Starts with empty memory so only the 41 loads below count.
		cache.clear();
		ImageView view = new ImageView(app);
		Bitmap[] shown = new Bitmap[42];
		for (int size = 1; size <= 41; size++) {
			Drawable before = view.getDrawable();
			cache.loadImage(view, url, size, size, ARGB);
			shown[size] = awaitBitmap(view, before);
		}
		// The test expects each size as its own entry: after 41 of them the size-1 bitmap is still
		// returned, but clearCache2 drops it while size 41 stays until clear.
		assertSame(shown[1], inMemory(url, 1));
		cache.clearCache2();
		assertNotSame(shown[1], inMemory(url, 1));
		assertSame(shown[41], inMemory(url, 41));
		cache.clear();
		assertNotSame(shown[41], inMemory(url, 41));
	}

	@Test
	public void purgeTimerClearsMemoryTenMinutesAfterTheLastLoad() throws Exception {
		String url = server.serve(image(30, 30), 0);
		ImageView view = new ImageView(app);
		cache.loadImage(view, url, 30, 30, ARGB);
		Bitmap shown = awaitBitmap(view, null);
		// Nine minutes of main-looper time leave the bitmap in memory; two more, eleven in all,
		// clear it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertSame(shown, inMemory(url, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNotSame(shown, inMemory(url, 30));
	}

	// Storage choice

	@Test
	public void downloadsGoUnderTheSdCardCachePathThatSetImageCachePathNames() throws Exception {
		// SDCARD_HOME is private static, read through reflection to find where files land.
		Field field = ImageCache.class.getDeclaredField("SDCARD_HOME");
		field.setAccessible(true);
		String home = (String) field.get(null);
		String moved = "/moved/" + System.nanoTime() + "/";
		try {
			// A failed download makes the next one choose its folder again.
			cache.getBitmap(server.missing());
			Set<String> before = files(home + "/cache/images/");
			// Exactly one new file after a successful download shows the file went into the
			// default folder.
			cache.getBitmap(server.serve(image(8, 8), 0));
			Set<String> after = files(home + "/cache/images/");
			after.removeAll(before);
			assertEquals(1, after.size());

			cache.setImageCachePath(moved);
			cache.getBitmap(server.missing());
			cache.getBitmap(server.serve(image(8, 8), 0));
			// After the path change and a failed download, the next file is stored under the new
			// path inside SDCARD_HOME.
			assertEquals(1, files(home + moved).size());
		} finally {
			// Puts the default path back, with a failed download so the next test chooses its
			// folder afresh.
			cache.setImageCachePath("/cache/images/");
			cache.getBitmap(server.missing());
		}
	}

	@Test
	public void noLocationWithTheMinimumSpaceGivesNoImage() {
		// Internal storage now also has 2 MiB free, so once both minimums are 4 MiB no location
		// qualifies and getBitmap must give null.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 512, 512, 512);
		cache.getBitmap(server.missing());
		cache.SDCARD_MIN_SPACE = 4 * MIB;
		cache.MEMORY_MIN_SPACE = 4 * MIB;
		try {
			assertNull(cache.getBitmap(server.serve(image(8, 8), 0)));
		} finally {
			cache.SDCARD_MIN_SPACE = MIB;
			cache.MEMORY_MIN_SPACE = MIB;
		}
	}

	// decodeFixedBitmapFromDir

	@Test
	public void decodeFixedBitmapFromDirScalesDownButNeverUp() throws IOException {
		String path = file(ImageServer.png(image(80, 40)));
		// A 20x10 request gives a quarter of the 80x40 source; 0 and -1 or a larger 200x100
		// request leave it at 80x40.
		assertSize(20, 10, ImageCache.decodeFixedBitmapFromDir(path, 20, 10, ARGB, false));
		assertSize(80, 40, ImageCache.decodeFixedBitmapFromDir(path, 0, -1, ARGB, false));
		assertSize(80, 40, ImageCache.decodeFixedBitmapFromDir(path, 200, 100, ARGB, false));
	}

	@Test
	public void decodeFixedBitmapFromDirTurnsOnlyLandscapeSources() throws IOException {
		// With the upright flag and no size, the 80x40 landscape decodes as 40x80, while a
		// portrait source stays as it is.
		Bitmap upright = ImageCache.decodeFixedBitmapFromDir(file(ImageServer.png(image(80, 40))), 0, 0, ARGB, true);
		assertSize(40, 80, upright);
		// Turned 90° clockwise: the red left half is now on top.
		assertEquals(Color.RED, upright.getPixel(20, 10));
		assertEquals(Color.BLUE, upright.getPixel(20, 70));
		assertSize(40, 80, ImageCache.decodeFixedBitmapFromDir(file(ImageServer.png(image(40, 80))), 0, 0, ARGB, true));
	}

	@Test
	public void decodeFixedBitmapFromDirGivesNullForMissingOrNonImageFile() throws IOException {
		// Both a missing path and bytes that are no image decode to null.
		assertNull(ImageCache.decodeFixedBitmapFromDir(new File(folder.getRoot(), "none.png").getPath(), 0, 0, ARGB, false));
		assertNull(ImageCache.decodeFixedBitmapFromDir(file("not an image".getBytes("UTF-8")), 0, 0, ARGB, false));
	}

	/**
	 * Same-instance checks against this show whether the bitmap for that size is still held in
	 * memory.
	 */
	private Bitmap inMemory(String url, int size) {
		return cache.getBitmap(url, size, size, ARGB, false);
	}

	private String file(byte[] content) throws IOException {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file.getPath();
	}

	private static Set<String> files(String dir) {
		// File.list gives null for a missing folder, which here becomes an empty set.
		String[] names = new File(dir).list();
		return names == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(names));
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Compares as one WxH string so a failure shows both dimensions at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
