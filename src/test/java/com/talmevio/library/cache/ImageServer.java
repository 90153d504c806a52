package com.talmevio.library.cache;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: serves PNG images made by the caller over HTTP on 127.0.0.1, typed
 * application/octet-stream (the JDK's URL.getContent() turns image/* types into AWT objects),
 * counts the requests for each url, can break an answer off halfway, and waits for an
 * ImageView to show a new bitmap.
 */
final class ImageServer implements AutoCloseable {
	// Every url is new within a run and across runs, so no test meets another's cached image.
	private static final String RUN = Long.toHexString(System.nanoTime());
	/**
	 * Shared by all servers, so two servers in one run never hand out the same url.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger();

	private final HttpServer server;
	private final String base;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	private final Set<String> cutOnce = ConcurrentHashMap.newKeySet();

	ImageServer() throws IOException {
		// Port 0 lets the system choose a free port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// handle rebuilds the url from this base, so the map keys match what serve returned.
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** A landscape or portrait image whose left half is red and right half blue. */
	static Bitmap image(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
			}
		}
		return bitmap;
	}

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Serves the image under a new url, answering after delayMillis. */
	String serve(Bitmap image, long delayMillis) {
		// A served url is a missing one until bytes are stored under it.
		String url = missing();
		images.put(url, png(image));
		delays.put(url, delayMillis);
		return url;
	}

	/** Serves the image under a new url whose first answer breaks off after half the bytes. */
	String serveCutOnce(Bitmap image) {
		String url = serve(image, 0);
		cutOnce.add(url);
		return url;
	}

	/** A new url that answers 404. */
	String missing() {
		return base + "/" + RUN + "/" + NEXT.incrementAndGet() + ".png";
	}

	int hits(String url) {
		AtomicInteger count = hits.get(url);
		return count == null ? 0 : count.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = base + exchange.getRequestURI().getPath();
		// Counted before the lookup, so 404s and broken answers count as hits too.
		hits.computeIfAbsent(url, key -> new AtomicInteger()).incrementAndGet();
		byte[] body = images.get(url);
		// remove is true only once, so only the first answer is cut.
		if (body != null && cutOnce.remove(url)) {
			// Half the image in a chunked answer, then the connection closes without the last chunk.
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// Length 0 makes the answer chunked.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			// Throwing skips exchange.close(), so the final chunk is never written.
			throw new IOException("connection dropped");
		}
		try {
			if (body == null) {
				// -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// With no executor set, handlers run one at a time on the server's own thread, so this
			// sleep also holds back later requests.
			Thread.sleep(delays.get(url));
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	/** Idles the main looper until the view shows a bitmap other than the drawable it had before. */
	static Bitmap awaitBitmap(ImageView view, Drawable before) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable now = view.getDrawable();
			// before is compared by identity; a drawable that is not a BitmapDrawable does not
			// count.
			if (now != before && now instanceof BitmapDrawable) {
				return ((BitmapDrawable) now).getBitmap();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no image shown");
	}

	@Override
	public void close() {
		// 0 stops without waiting for open exchanges.
		server.stop(0);
	}
}
