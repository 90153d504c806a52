/*
 * Loads bitmaps for ImageView objects through a chain of lookups: a strong-reference map of up to
 * 40 entries, then a soft-reference map that receives what the first map evicts, then an image
 * file on external or internal storage, then a download that is first written to that storage and
 * then decoded from the file. Asynchronous loads run as AsyncTask instances, and a per-view task
 * list decides which finished task may set its bitmap on the view. init(Context) must run before
 * any load, because loading, storage paths, the purge timer and the main-thread handler all read
 * the stored context. Every asynchronous load restarts a ten-minute timer that empties both memory
 * maps. Keys combine the requested width, height and URL, so one URL requested at two sizes takes
 * two cache entries.
 */
package com.talmevio.library.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 提供图片加载、管理功能，包括内存缓存和本地文件缓存。推荐在Application的onCreate函数中初始化
 *<br>使用方式如下：
 *<br>1、在Application的onCreate函数中调用ImageCache.getInstance().init(this)进行初始化
 *<br>2、调用loadImage异步加载图片，如ImageCache.getInstance().loadImage(ImageView,String,int)
 *<br>另外也提供接口同步从内存或者网络获取数据，如ImageCache.getInstance().getBitmap(String);
 *<br>注意：在同步获取图片时，会从内存和网络查找，可能会耗时较长。而使用异步接口可以避免阻塞主线程        
 */
public class ImageCache {

	public static final String TAG = "ImageCache";

	// SDCard路径
	private static final String SDCARD_HOME = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Created lazily on the first getInstance call and never replaced afterwards.
	 */
	private static ImageCache sInstance = null;
	/**
	 * Appended directly to a storage root and then to a file name, so it needs a leading and a
	 * trailing separator; the default is "/cache/images/".
	 */
	private String mImageCachePath = "/cache/images/";
	/**
	 * Download directory picked by getImagePath and kept for later calls; any failed download sets
	 * it back to null so the next download chooses the storage again.
	 */
	private String mImagePath = null;
	/**
	 * Built on the main looper in init; a message with what 0 carries an Object array of {Bitmap,
	 * WeakReference<ImageView>}.
	 */
	private Handler handler = null;
	private Context context = null;
	/**
	 * Limit on the strong-reference map. When the 41st entry goes in, the eldest entry moves to
	 * the soft-reference map.
	 */
	private static final int MAX_CAPACITY = 40;

	// 图片缓存，第一级缓存（LinkedHashMap）+第二级缓存（ConcurrentHashMap）
	//  key=width x height@srcUrl，对应缓存图片大小
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY, 0.75f, false) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// LinkedHashMap calls this after each put. The map was built with accessOrder false,
			// so "eldest" means the earliest inserted; getFromFirstLevelCache re-inserts every hit
			// so that entries in use move to the young end.
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};
	// 第二缓存，采用软引用机制
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CAPACITY);

	/**
	 * 1024*1024 = 1048576 bytes. Public and mutable, but read only when getImagePath has no
	 * directory remembered.
	 */
	public long SDCARD_MIN_SPACE = 1024*1024;	// SD卡最小剩余空间
	public long MEMORY_MIN_SPACE = 1024*1024;	// 内存最小剩余空间


	public static ImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}

	public void setImageCachePath(String imageCachePath){
		mImageCachePath = imageCachePath;
	}

	public void init(Context context) {
		this.context = context;
		// The handler runs on the main looper, so the view is only touched on the UI thread even
		// when the message is sent from a worker.
		handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//更新图片显示
				case 0:
					Object[]data = (Object[])msg.obj;
					Bitmap bmp = (Bitmap)data[0];
					@SuppressWarnings("unchecked")
					WeakReference<ImageView> imageView = (WeakReference<ImageView>)data[1];
					if (bmp != null && imageView!=null) {
						ImageView iv = imageView.get();
						// A view that has been garbage collected, detached or hidden is skipped
						// rather than given a stale image.
						if(iv!=null && iv.isShown()){
							iv.setImageBitmap(bmp);
						}
					}
					break;

				default:
					break;
				}
			}
		};
	}


	/**
	 * Created on the first resetPurgeTimer call, which needs init to have stored a context.
	 */
	private Handler mPurgeHandler = null;
	// 图片缓存清除时间间隔
	private final static long DELAY_BEFORE_PURGE = 10 * 60 * 1000; // in milliseconds
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			clear();
		}
	};
	// 正在进行的图片下载任务
	private LinkedList<BitmapDownloaderTask> mImageDownTaskList = new LinkedList<BitmapDownloaderTask>();
	/**
	 * Removing before posting keeps only one pending purge, so each load moves the purge to
	 * 10*60*1000 = 600000 ms after the most recent request.
	 */
	private void resetPurgeTimer() {
        if (mPurgeHandler == null) {
        	mPurgeHandler = new Handler(context.getMainLooper());
        }
        mPurgeHandler.removeCallbacks(mClearCache);
        mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
    }

	/*
	 * 加载图片，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView 负责显示的ImageView
	 * @param  iconUrl   图片路径
	 * @param  size_id   资源文件中的尺寸ID，图片会压缩到该尺寸Id对应的值
	 */
	public void loadImage(ImageView imageView, String iconUrl, int size_id) {
		// getDimensionPixelSize turns the dimension resource into whole pixels; the same value is
		// used for width and height, which requests a square.
		int icon_size = context.getResources().getDimensionPixelSize(size_id);
		loadImage(imageView, iconUrl, icon_size, icon_size, Bitmap.Config.ARGB_8888);
	}
	/*
	 * 加载图片，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView    负责显示的ImageView
	 * @param  iconUrl      下载的图片链接
	 * @param  width,height 缩略图的尺寸大小
	 * @param  config       BitmapFactory.config
	 * @param  forceVert    强制图片竖屏(下载到手机后自动旋转90度)，当图片宽与高不匹配且width>height时判断
	 * @param  defaultDrawable 默认显示图片
	 */
	public void loadImage(ImageView imageView, String iconUrl, int width, int height, Bitmap.Config config, boolean forceVert, Drawable defaultDrawable) {
		loadImageInternal(imageView, iconUrl, width, height, config, forceVert, defaultDrawable);
	}
	/*
	 * 加载图片，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView    负责显示的ImageView
	 * @param  iconUrl      下载的图片链接
	 * @param  width,height 缩略图的尺寸大小
	 * @param  config       BitmapFactory.config
	 */
	public void loadImage(ImageView imageView, String iconUrl, int width, int height, Bitmap.Config config) {
		loadImage(imageView, iconUrl, width, height, config, false, null);
	}
	/*
	 * 加载图片，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView       负责显示的ImageView
	 * @param  iconUrl         下载的图片链接
	 * @param  width,height    缩略图的尺寸大小
	 * @param  config          BitmapFactory.config
	 * @param  defaultBitmap   默认显示图片，null无图片
	 */
	public void loadImage(ImageView imageView, String iconUrl, int width, int height, Bitmap.Config config, Bitmap defaultBitmap) {
		// A null default bitmap stays null; otherwise it is wrapped so it can be handed to
		// setImageDrawable.
		loadImage(imageView, iconUrl, width, height, config, false, defaultBitmap == null ? null : new BitmapDrawable(defaultBitmap));
	}
	/*
	 * 加载图片，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView       负责显示的ImageView
	 * @param  iconUrl         下载的图片链接
	 * @param  width,height    缩略图的尺寸大小
	 * @param  config          BitmapFactory.config
	 * @param  defaultDrawable 默认显示图片，null无图片
	 */
	public void loadImage(ImageView imageView, String iconUrl, int width, int height, Bitmap.Config config, Drawable defaultDrawable) {
		loadImage(imageView, iconUrl, width, height, config, false, defaultDrawable);
	}
	/*
	 * 加载图片，默认大小(ImageView的宽高)，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView    负责显示的ImageView
	 * @param  iconUrl      下载的图片链接
	 * @param  config       BitmapFactory.config
	 */
	public void loadImage(ImageView imageView, String iconUrl, Bitmap.Config config) {
		// getWidth and getHeight return 0 before layout, which gives the key "0x0@" + url, and the
		// decoder treats 0 as full size.
		loadImage(imageView, iconUrl, imageView.getWidth(), imageView.getHeight(), config ,false, null);
	}
	/*
	 * 加载图片，默认大小(ImageView的宽高)，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView       负责显示的ImageView
	 * @param  iconUrl         下载的图片链接
	 * @param  config          BitmapFactory.config
	 * @param  defaultBitmap   默认显示图片，null无图片
	 */
	public void loadImage(ImageView imageView, String iconUrl, Bitmap.Config config, Bitmap defaultBitmap) {
		loadImage(imageView, iconUrl, imageView.getWidth(), imageView.getHeight(), config, false, defaultBitmap == null ? null : new BitmapDrawable(defaultBitmap));
	}
	/*
	 * 加载图片，默认大小(ImageView的宽高)，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView       负责显示的ImageView
	 * @param  iconUrl         下载的图片链接
	 * @param  config          BitmapFactory.config
	 * @param  defaultDrawable 默认显示图片，null无图片
	 */
	public void loadImage(ImageView imageView, String iconUrl, Bitmap.Config config, Drawable defaultDrawable) {
		loadImage(imageView, iconUrl, imageView.getWidth(), imageView.getHeight(), config, false, defaultDrawable);
	}
	/*
	 * 加载图片，默认大小(ImageView的宽高)，该方法会从内存缓存中或Sdcard中获取指定大小的图片，若都没有则从网络加载，然后存入内存缓存
	 * @param  imageView    负责显示的ImageView
	 * @param  iconUrl      下载的图片链接
	 * @param  forceVert    当宽>高时强制竖屏
	 */
	public void loadImage(ImageView imageView, String iconUrl, boolean forceVert) {
		loadImage(imageView, iconUrl, imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888, forceVert, null);
	}
	/*
	 * 从内存或网络获取图片，如果都不存在返回空。
	 * @param  iconUrl      下载的图片链接
	 * 此方法可能要花时间
	 * */
	public Bitmap getBitmap(String iconUrl) {
		// -1 x -1 is a key of its own and makes the decoder keep the image at its original size.
		Bitmap bmp = getDrawableFromCache(iconUrl, -1, -1);
		if (bmp == null) {
			// 从网络上下载
			bmp = loadImageFromInternet(iconUrl, -1, -1, Bitmap.Config.ARGB_8888, false);
		}
		return bmp;
	}
	/*
	 * 从内存或网络获取图片，如果都不存在返回空。
	 * @param  iconUrl      下载的图片链接
	 * @param  width,height 缩略图的尺寸大小
	 * @param  config       BitmapFactory.config
	 * @param  forceVert    当宽>高时强制竖屏
	 * 此方法可能要花时间
	 * */
	public Bitmap getBitmap(String iconUrl, int width, int height, Bitmap.Config config, boolean forceVert) {
		Bitmap bmp = getDrawableFromCache(iconUrl, width, height);
		if (bmp == null) {
			// 从网络上下载
			bmp = loadImageFromInternet(iconUrl, width, height, config, forceVert);
		}
		return bmp;		
	}
	/*
	 * 从内存或网络获取图片，如果都不存在返回空。
	 * @param  iconUrl      下载的图片链接
	 * @param  forceVert    当宽>高时强制竖屏
	 * 此方法可能要花时间
	 * */
	public Bitmap getBitmap(String iconUrl, boolean forceVert) {
		Bitmap bmp = getDrawableFromCache(iconUrl, -1, -1);
		if (bmp == null) {
			// 从网络上下载
			bmp = loadImageFromInternet(iconUrl, -1, -1, Bitmap.Config.ARGB_8888, forceVert);
		}
		return bmp;		
	}
	public void clear() {
		// The first-level map is a plain LinkedHashMap and is locked on every access; the
		// second-level map is a ConcurrentHashMap and needs no lock.
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.clear();
		}
		mSecondLevelCache.clear();
	}
	public void clearCache2() {
		mSecondLevelCache.clear();
	}
	// 从缓存中获取drawable
	private Bitmap getDrawableFromCache(String url,int width, int height) {
		Bitmap bmp = getFromFirstLevelCache(url, width, height);
		if (bmp == null) {
			bmp = getFromSecondLevelCache(url, width, height);
		}
		return bmp;
	}
	// 从第二级缓存中获取
	private Bitmap getFromSecondLevelCache(String url, int width, int height) {
		Bitmap bmp = null;
		// Example: width 100, height 80 and a URL u give the key "100x80@" + u, the same format
		// that addImage2Cache writes.
		String key= width+"x"+height+"@"+url;
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(key);
		if (softReference != null) {
			bmp = softReference.get();
			// The soft reference has been cleared by the garbage collector, so the empty entry is
			// dropped and later lookups skip it.
			if (bmp == null) {
				mSecondLevelCache.remove(key);
			}
		}
		return bmp;
	}
	// 从第一级缓存中获取
	private Bitmap getFromFirstLevelCache(String url, int width, int height) {
		String key= width+"x"+height+"@"+url;
		synchronized (mFirstLevelCache) {
			Bitmap bmp = mFirstLevelCache.get(key);
			// 如果找到的话，把元素移到LinkedHashMap的末尾，从而保证在LRU算法中是最后被删除
			if (bmp != null) {
				// Removing and putting again moves the key to the end of insertion order, which
				// keeps it from being the next one evicted.
				mFirstLevelCache.remove(key);
				mFirstLevelCache.put(key, bmp);
			}
			return bmp;
		}
	}
	
	// 创建图片加载任务，首先从缓存中获取，如果失败则联网获取并存入缓存
	private void createImageLoadTask(ImageLoadTaskItem item) {
		// Runs the same cache-then-disk-then-network chain on the calling thread and delivers the
		// result through the main-thread handler rather than through a task.
		String url = item.url;
		WeakReference<ImageView> imageView = item.imageView;
		int width = item.width;
		int height = item.height;
		Bitmap.Config config = item.config;
		boolean forceVert = item.forceVert;
		if (imageView == null) {
			return;
		}
		ImageView view = imageView.get();
		// If the view has already been collected, nothing is loaded.
		if (view == null){
			return;
		}
		Bitmap bmp = getDrawableFromCache(url, width, height);
		if (bmp == null) {
			// 从网络上下载
			bmp = loadImageFromInternet(url, width, height, config, forceVert);
		}
		// 存入缓存
		addImage2Cache(url, width, height, bmp);
		if (bmp != null) {
			// 通知View更新图片
			Message message = handler.obtainMessage(0, new Object[]{bmp, imageView});
			handler.sendMessage(message);
		}
	}
	
	// 缓存到第一级缓存中
	private void addImage2Cache(String url, int width, int height, Bitmap bmp) {
		if (bmp != null && url != null) {
			String key= width+"x"+height+"@"+url;
			synchronized (mFirstLevelCache) {
				// 存入缓存之前判断，要存入的图片已经在缓存中存在，则不加入缓存
				if (!mFirstLevelCache.containsKey(key)){
					mFirstLevelCache.put(key, bmp);
				}
			}
		}
	}
    // 实现将InputStream内容写入到OutputStream当中
    private void copyStream(InputStream is, OutputStream os) throws IOException {
    	// 32 KiB is read per loop. A read of 0 bytes writes nothing and loops again.
    	final int buffer_size=1024 * 32;
    	byte[] bytes=new byte[buffer_size];
    	while(true){
    		int count=is.read(bytes);
    		// read returns -1 at end of stream. Errors go to the caller, which deletes the
    		// partly written file instead of decoding it.
    		if(count < 0){
    			break;
    		}
    		os.write(bytes, 0, count);
    	}
    	bytes = null;
    }

	private String getImgFileFromUrl(String url){
		// The name is the hex form of the URL's hashCode, so "a" (hashCode 97) becomes "61.png"
		// and a negative hash prints as eight hex digits. Size is not part of the name, so one
		// file serves every requested size of a URL.
		return Integer.toHexString(url.hashCode()) + ".png";
	}

	private Bitmap loadImageFromInternet(String url, int width, int height, Bitmap.Config config, boolean forceVert) {
		OutputStream os = null;
		InputStream in = null;
		File file = null;
		try {
			String fileName = getImgFileFromUrl(url);
			if(fileName == null){
				return null;
			}
			// 从Sdcard或内存中获取指定大小图片
			Bitmap bmp = getLocalImage(context, fileName, width, height, config, forceVert);
			if(bmp != null){
				return bmp;
			}
			// 从网络上下载后保存到本地，再按指定大小加载
			URL pic = new URL(url);
			in = (InputStream)pic.getContent();
			if(in == null){
				return null;
			}
			// A null path means neither storage has at least the minimum free space, and the
			// download is dropped.
			String path = getImagePath(context);
			if(path == null){
				return null;
			}
			path += fileName;
			file = new File(path);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			os = new FileOutputStream(file);
			copyStream(in, os);
			// Closing before decoding makes sure every byte is on disk when BitmapFactory opens
			// the file.
			os.close();
			bmp = decodeFixedBitmapFromDir(path, width, height, config, forceVert);
			return bmp;
		} catch (FileNotFoundException e) {
			// Clearing the path makes the next download choose the storage again, for example
			// after the card is removed.
			mImagePath = null;
			e.printStackTrace();
		} catch (Exception e) {
			mImagePath = null;
			// A download that broke off must not stay behind as a cached image.
			if(file != null){
				file.delete();
			}
			e.printStackTrace();
		} finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// 从SDcard或内存获取指定大小图片
	private Bitmap getLocalImage(Context context, String fileName, int width, int height, Bitmap.Config config, boolean forceVert){
		String path = null;
		File file = null;
		// External storage is tried first; internal storage is only used when the card is not
		// mounted or has no file for the URL.
		if(isSDcardExist()){
			path = getSdcardImagePath(context) + fileName;
			file = new File(path);
			if(!file.exists()){
				file = null;
			}
		}		
		if(file == null){
			path = getPhoneImagePath(context) + fileName;
			file = new File(path);
			if(!file.exists()){
				return null;
			}
		}
		Bitmap bmp = null;
		try {
			bmp = decodeFixedBitmapFromDir(path, width, height, config, forceVert);
			if(bmp != null){
				Log.i(TAG,"getLocalImage success:" + path);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private String getSdcardImagePath(Context context){
		return SDCARD_HOME+mImageCachePath;
	}

	private String getPhoneImagePath(Context context){
		// Points inside the app's private files directory, built from the package name.
		return "/data/data/" + context.getPackageName() + "/files/" + mImageCachePath;
	}

	/*
	 * 加载固定尺寸的图片，当设置的参数大于原图片或不大于0时，使用原图片的尺寸。<br>
	 * @param  path          图片绝对路径
	 * @param  reqWidth      指定图片宽
	 * @param  reqHeight     指定图片高
	 * @param  config        图片编码类型，BitmapFactory.Config
	 * @param  forceVert     true:当图片原生宽>高时，旋转90度
	 * */
	public static Bitmap decodeFixedBitmapFromDir(String path, int reqWidth, int reqHeight, 
			Bitmap.Config config, boolean forceVert) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The whole image is decoded at full resolution; any shrinking happens afterwards through
		// the matrix.
		options.inSampleSize = 1;   
		options.inJustDecodeBounds = false; 
		options.inPurgeable = true;
		options.inPreferredConfig = config;			
		try{
			bm = BitmapFactory.decodeFile(path, options);
		}catch(Exception e){
			e.printStackTrace();
		}catch(Throwable e){
			e.printStackTrace();
			bm = null;
		}
		if (bm == null) {
			return null;
		}
		int bmpWidth = bm.getWidth();
		int bmpHeight = bm.getHeight();
		if(bmpWidth <= 0 || bmpHeight <= 0) {
			return null;
		}
		// Sizes are clamped so they only ever shrink the image. For an 800x600 file with a 200x0
		// request, the height becomes 600 and the scale is 0.25 by 1.0, so the aspect ratio is not
		// kept.
		if(reqWidth <= 0){
			reqWidth = bmpWidth;
		}
		if(reqHeight <= 0){
			reqHeight = bmpHeight;
		}
		if(reqWidth > bmpWidth){
			reqWidth = bmpWidth;
		}
		if(reqHeight > bmpHeight){
			reqHeight = bmpHeight;
		}

		// Rotation happens only for landscape sources; a 400x200 file with forceVert comes back as
		// 200x400 when no scaling is asked for.
		boolean canForceVert = forceVert && bmpWidth > bmpHeight;
		boolean isSameSize = reqWidth == bmpWidth && reqHeight == bmpHeight;
		if(!isSameSize || canForceVert){
			Matrix m = new Matrix();
			// Filtering is turned on only when scaling happens; a pure 90-degree turn needs no
			// smoothing.
			boolean filter = !isSameSize;
			m.setScale((float) reqWidth / bmpWidth, (float) reqHeight / bmpHeight);
			// 当宽大于高后自动旋转90度
			if(canForceVert){
				// preRotate turns the image about its centre before the scale is applied;
				// createBitmap then shifts the result into positive coordinates.
				m.preRotate(90.0f, bmpWidth/2.0f, bmpHeight/2.0f);
			}
			if(bmpWidth > 0 && bmpHeight > 0){
				Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bmpWidth, bmpHeight, m, filter);
				// The full-size decode is freed once the transformed copy exists, so only one
				// large bitmap stays alive.
				bm.recycle();
				bm = newBitmap;				
			}
		}
		return bm;
	}

	private String getImagePath(Context context){
		if(mImagePath != null){
			return mImagePath;
		}
		// The order is external storage with at least SDCARD_MIN_SPACE free, then internal storage
		// with at least MEMORY_MIN_SPACE free. If neither qualifies, this returns null and is
		// checked again on the next call.
		if(isSDcardExist() && getSDFreeSize() >= SDCARD_MIN_SPACE){
			mImagePath = getSdcardImagePath(context);
		}else if(getAvailableInternalMemorySize() >= MEMORY_MIN_SPACE){
			mImagePath = getPhoneImagePath(context);
			File file = new File(mImagePath);
			if(!file.exists()){
				// Only the internal directory is created here, with mode 700; the external one is
				// created by mkdirs in loadImageFromInternet.
				file.mkdirs();
				chmodPath(file.getAbsolutePath());
			}
		}
		return mImagePath;
	}

	/**
	 * 获取手机内部剩余存储空间
	 * @return
	 */
	private static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both counts are held in long variables before multiplying, so large volumes don't
		// overflow the way an int product would.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取手机外部可用空间大小
	 * @return
	 */
	private static long getSDFreeSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * @return 外部存储是否经挂载
	 */
	private static boolean isSDcardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 修改路径的访问权限为700
	 * 
	 * @param filePath 目标路径
	 */
	private static void chmodPath(String filePath) {
		String command = null;
		String permission = "700";
		try {
			// Starts a separate chmod process and blocks until it exits; a failure is only
			// printed.
			command = "chmod " + permission + " " + filePath;
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(command);
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadImageInternal(ImageView imageView, String iconUrl,
			int width, int height, Bitmap.Config config, boolean forceVert, Drawable defaultDrawable) {
		// A missing view or URL is ignored, and the purge timer is not touched.
		if (imageView == null || iconUrl == null) {
			return;
		}
		resetPurgeTimer();

		// The view's pending task is taken off the list first, so at most one task per view stays
		// registered after this call.
		BitmapDownloaderTask item = removeImageDownTaskItem(imageView);
		
		// 从内存中获取图片
		Bitmap bmp = getDrawableFromCache(iconUrl, width, height);
		if (bmp != null) {
			// 设置imageView图片
			imageView.setImageBitmap(bmp);
			// Cancel the task taken off the list: finishing, it would remove a later task for this view.
			if(item != null){
				item.cancel(true);
			}
			return;
		} else if (item != null) {
			// 相同链接的任务仍在进行，继续复用
			if(item.url!=null && iconUrl.endsWith(item.url)){
				addImageDownTask(item);
				return;
			}else{
				item.cancel(true);
			}
		}
		
		if(bmp == null && defaultDrawable != null){
			imageView.setImageDrawable(defaultDrawable);
		}
		
		// 缓存中没有图片，则启动一个任务从网络获取图片
		BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
		addImageDownTask(task);
		// The order of these arguments must match the casts in doInBackground: String, Integer,
		// Integer, Config, Boolean.
		task.execute(iconUrl, width, height, config, forceVert);
	}

	private synchronized void addImageDownTask(BitmapDownloaderTask item){
		// New tasks go to the head, so lookups by view find the most recently added task first.
		// These list methods lock on the cache instance.
		mImageDownTaskList.addFirst(item);
	}
	
	private synchronized BitmapDownloaderTask removeImageDownTaskItem(ImageView imageView){
		BitmapDownloaderTask item = null;
		Iterator<BitmapDownloaderTask> iter = mImageDownTaskList.iterator();
        while (iter.hasNext()) {
        	item = iter.next();
        	// Views are compared by identity; a task whose view has been collected never matches
        	// and stays in the list.
        	if(item!=null && item.imageViewReference!=null && item.imageViewReference.get() == imageView){
        		iter.remove();
        		return item;
        	}
       }
       return null;
	}
	
	/**
	 * Same search as removeImageDownTaskItem, but the task stays in the list.
	 */
	private synchronized BitmapDownloaderTask getImageDownTaskItem(ImageView imageView){
		BitmapDownloaderTask item = null;
		Iterator<BitmapDownloaderTask> iter = mImageDownTaskList.iterator();
        while (iter.hasNext()) {
        	item = iter.next();
        	if(item!=null && item.imageViewReference!=null && item.imageViewReference.get() == imageView){
        		return item;
        	}
       }
       return null;
	}
	// 图片加载项
	class ImageLoadTaskItem {
		 /**
		  * Bundle of one synchronous load request for createImageLoadTask; the view is held
		  * weakly, like in the download task.
		  */
		 String url;
		 WeakReference<ImageView> imageView;
		 int width;
		 int height;
		 Bitmap.Config config;
		 boolean forceVert;
		 
		 public ImageLoadTaskItem(String url, ImageView imageView, int width, int height, Bitmap.Config config, boolean forceVert) {
			 this.url = url;
			 this.imageView = new WeakReference<ImageView>(imageView);
			 this.width = width;
			 this.height = height;
			 this.config = config;
			 this.forceVert = forceVert;
		 }
	}
	/**
	 * BitmapDownloaderTask, 异步图片加载任务
	 * */
	class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {
		/**
		 * A weak reference, so a slow download does not keep a discarded view, or its activity, in
		 * memory.
		 */
		private final WeakReference<ImageView>imageViewReference;
		String url;
		
		public BitmapDownloaderTask(ImageView imageView) { 
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			int width = (Integer)params[1];
			int height = (Integer)params[2];
			Bitmap.Config config = (Bitmap.Config)params[3];
			boolean forceVert = (Boolean)params[4];
			// Runs on the background thread: memory first, then disk, then network.
			Bitmap bmp = getBitmap(url, width, height, config, forceVert);
			//存入第一级缓存
			addImage2Cache(url, width, height, bmp);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {// 任务被取消时bitmap置空
				bitmap = null;
			}
			if (imageViewReference != null) { // 完成后查找view对应的task
				ImageView imageView = imageViewReference.get();
				if(imageView==null){
					return;
				}
				// The view's first-listed task is taken off the list, and the bitmap is set only
				// if that task is this one. This way a task that has been replaced by a newer
				// request for the same view leaves the view alone.
				BitmapDownloaderTask bitmapDownloaderTask = removeImageDownTaskItem(imageView);
				// Change bitmap only if this process is still associated with
				// it
				if (this == bitmapDownloaderTask) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
}
