/*
 * Classifies files by extension into media kinds and MIME types, filters hidden names, picks an
 * album cover from a folder listing, and decodes photos into downsampled, EXIF-rotated bitmaps.
 * decodeFile does the decoding: getBitmap wraps it, getThumbnail scales its output and caches it
 * as JPEG files under Env.ThumbnailDirectory, and asyncAssignImage runs getThumbnail off the UI
 * thread. getBitmapByURL downloads the image into Env.CacheDirectory under a hash of its encoded
 * URL, then reads it through getBitmap.
 */
package com.wellarel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MediaUtil {
	
	/**
	 * Holds the last result of getBitmap and is shared by every caller; each call overwrites it,
	 * with null too when decoding fails.
	 */
	private static Bitmap bmp;
	
	/**
	 * Codes returned by getMediaType; UnknownStream marks video and stream extensions outside the
	 * plain Video set.
	 */
	public static int mediaType_Unknown=0;
	public static int mediaType_Audio=1;
	public static int mediaType_Video=2;
	public static int mediaType_Photo=3;
	public static int mediaType_UnknownStream=4;
	
	/**
	 * Expects params[0] as a file path String and params[1] as an Integer thumbnail size; the
	 * bitmap is built on a background thread and set on the view afterwards on the UI thread.
	 */
	public static class asyncAssignImage extends AsyncTask<Object, Void, Void> {
		
		private Bitmap bmp;
		private ImageView icon;
		
		public asyncAssignImage(ImageView icon) {
			this.icon=icon;
		}

		@Override
		protected Void doInBackground(Object... params) {
			File file=new File((String) params[0]);
			int size=(Integer) params[1];
			
			bmp= getThumbnail(file, size);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed thumbnail leaves the view's current image untouched.
			if (bmp!=null)
				icon.setImageBitmap(bmp);
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * The "." entry matches any name beginning with a dot; other entries must match the whole
	 * name.
	 */
	static String[] hiddenFiles ={".","System Volume Information"};
	
	public static Bitmap decodeFile(File f) {
		return decodeFile(f, 480);
	}
	
	/** Decodes image and scales it to reduce memory consumption */
	public static Bitmap decodeFile(File f, int IMAGE_MAX_SIZE) {

		Bitmap lastBitmap=null;
		
		FileInputStream is=null;
		try {
			WifiDasApp.d("decodeFile:"+f.getName());
			
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the width and height are read into o; no pixels are allocated.
			o.inJustDecodeBounds = true;

			is=new FileInputStream(f);
			BitmapFactory.decodeStream(is, null, o);

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			
			// Halves both sides until either half would fall below the limit, so both decoded
			// sides stay at or above IMAGE_MAX_SIZE when the source is large enough. For example,
			// 4000x3000 with limit 480 becomes 2000x1500, then 1000x750, then stops because 750/2
			// = 375 < 480: scale is 4 and the bitmap size is 1000x750.
			while (true) {
				if (width_tmp/2 < IMAGE_MAX_SIZE || height_tmp/2 < IMAGE_MAX_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;				
			}

			// get the image's orientation from it's exif data and rotate the canvas accordingly
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);   
	    	// A photo without the tag (a PNG, say) is shown as it is stored.
	    	Integer rotate = exifOrientation == null ? ExifInterface.ORIENTATION_NORMAL : Integer.valueOf(exifOrientation);
	    	Matrix matrix = new Matrix();
	    	if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
	        	matrix.postRotate(90);   
	    	}
	    	else if (rotate == ExifInterface.ORIENTATION_ROTATE_180) {
	    		matrix.postRotate(180);
	    	}
	    	else if (rotate == ExifInterface.ORIENTATION_ROTATE_270) { 
	    		matrix.postRotate(270);
	    	}
			
			
	    	// DecodeBitmap with the scale factor
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable=true;
			o2.inInputShareable=true;
			// The decoder skips pixels by this power-of-two factor, so the full-size image is
			// never held in memory.
			o2.inSampleSize = scale;
			System.gc();
			// The bounds pass consumed the first stream, so it is closed and a fresh one is opened
			// for the real decode.
			is.close();
			
			is=new FileInputStream(f);
			
			// rotate it to correct orientation.
			lastBitmap= Bitmap.createBitmap(BitmapFactory.decodeStream(is, null, o2), 0, 0, width_tmp, height_tmp, matrix, true);
			
		} catch(Exception e) {
			WifiDasApp.printStackTrace("decodeFile:" + f.getName(), e);
		} finally {
			try {
				if (is!=null)
					is.close();
			} catch (IOException e) {
			}
		}
		// Null when anything above fails; the exception is logged.
		return lastBitmap;
	}
	
	/**
	 * Looks for cover.jpg, then folder.jpg, then front.jpg, ignoring case. Returns "" for a null
	 * list or no match. When MediaSource is Wifi the path is converted even if it is empty.
	 */
	public static String getAlbumCoverPath(ArrayList<MediaContent> files) {
		String result="";
		
		if (files!=null) {
			MediaContent cover=null, folder=null, front=null;
			
			// When a name repeats, the last matching entry of each kind wins; Name must be
			// non-null because it is lowercased.
			for (MediaContent content : files) {
				String n=content.Name.toLowerCase();
				
				if (n.equals("cover.jpg"))
					cover=content;
				if (n.equals("front.jpg"))
					front=content;
				if (n.equals("folder.jpg"))
					folder=content;
			}
			
			if (cover!=null)
				result=cover.Path;
			if (cover==null && folder!=null)
				result=folder.Path;
			if (cover==null && folder==null && front!=null)
				result=front.Path;
			
			if (Env.MediaSource==Env.MediaSource_Wifi)
				result=NetUtil.convertWiFiPlayPath(result);
		}
		
		return result;
	}
	
	public static Bitmap getBitmap(String path) {
		try {
			bmp=decodeFile(new File(path));
		}catch(Exception e) {
			WifiDasApp.printStackTrace(e);
		}
		
		return bmp;
	}
	
	public static Bitmap getBitmapByURL(String path) {
		Bitmap bitmap=null;
		
		try {
			// Everything up to and including ".home" (five characters) stays unencoded; without
			// ".home", indexOf gives -1 and the prefix is the first four characters.
			String prefix=path.substring(0, path.indexOf(".home")+5);
			String suffix=URLEncoder.encode(path.substring(prefix.length()), "UTF8");
			
			String temppath=prefix+suffix;
			temppath=temppath.replace("+", "%20");
			temppath=temppath.replace("%2F", "/");
			
			// The MD5 of the encoded URL names the cache file, so a URL is downloaded only the
			// first time and later calls read the stored copy.
			String md5=StringUtil.md5(temppath);
			
			File f=new File(Env.CacheDirectory, md5);
			if (!f.exists()) {
				NetUtil.doDownloadURL(temppath, f.getAbsolutePath(), true);
			}
			
			bitmap=MediaUtil.getBitmap(f.getAbsolutePath());
		} catch (Exception e) {
			WifiDasApp.printStackTrace("error fetch bitmap", e);
			return null;
		}

		return bitmap;
	}
	
	public static int getMediaType(File file) {
		return getMediaType(file.getName());
	}
	
	public static int getMediaType(String filename) {
		int result=mediaType_Unknown;
		
		// Takes the lowercased text after the last dot; a name with no dot yields the whole name,
		// which usually matches nothing and gives Unknown.
		String ext=filename.substring(filename.lastIndexOf(".")+1, filename.length()).toLowerCase();
		// The two branches differ only for 3gp, which is Video on phones and UnknownStream
		// elsewhere.
		if (CompatibilityUtil.isPhone()) {
			if (ext.equals("m4a") ||
					ext.equals("mp3") ||
					ext.equals("mid") ||
					ext.equals("xmf") ||
					ext.equals("ogg") ||
					ext.equals("wav")) {
				result=mediaType_Audio;
			}else if (ext.equals("3gp") || ext.equals("mp4")) {
				result=mediaType_Video;
			}else if (ext.equals("jpg") ||
					ext.equals("gif") ||
					ext.equals("png") ||
					ext.equals("jpeg") ||
					ext.equals("bmp")) {
				result=mediaType_Photo;
			}else if (ext.equals("mpg")
					|| ext.equals("mpeg")
					|| ext.equals("m4v")
					|| ext.equals("mov")
					|| ext.equals("avi")
					|| ext.equals("qt")
					|| ext.equals("rmvb")
					|| ext.equals("rm")
					|| ext.equals("asf")
					|| ext.equals("wmv")
					|| ext.equals("wma")
					|| ext.equals("mkv")) {
				result=mediaType_UnknownStream;
			}
		}else {
			if (ext.equals("m4a") ||
					ext.equals("mp3") ||
					ext.equals("mid") ||
					ext.equals("xmf") ||
					ext.equals("ogg") ||
					ext.equals("wav")) {
				result=mediaType_Audio;
			}else if (ext.equals("mp4")) {
				result=mediaType_Video;
			}else if (ext.equals("jpg") ||
					ext.equals("gif") ||
					ext.equals("png") ||
					ext.equals("jpeg") ||
					ext.equals("bmp")) {
				result=mediaType_Photo;
			}else if (ext.equals("3gp")
					|| ext.equals("mpg")
					|| ext.equals("mpeg")
					|| ext.equals("m4v")
					|| ext.equals("mov")
					|| ext.equals("avi")
					|| ext.equals("qt")
					|| ext.equals("rmvb")
					|| ext.equals("rm")
					|| ext.equals("asf")
					|| ext.equals("wmv")
					|| ext.equals("wma")
					|| ext.equals("mkv")) {
				result=mediaType_UnknownStream;
			}
		}

		return result;
	}
	
	public static String getMIMEType(File f) {
		return getMIMEType(f.getName());
	}
	
	public static String getMIMEType(String fileName) {
		String result=null;

		String ext = fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length()).toLowerCase();
		//audio
		if (ext.equals("m4a") ||
				ext.equals("mp3") ||
				ext.equals("mid") ||
				ext.equals("xmf") ||
				ext.equals("ogg") ||
				ext.equals("wav") ||
				ext.equals("wma")) {
			result="audio/*";
		}else if (ext.equals("3gp") // videos
				|| ext.equals("mp4")
				|| ext.equals("avi")
				|| ext.equals("rm")
				|| ext.equals("rmvb")
				|| ext.equals("mpg")
				|| ext.equals("mpeg")
				|| ext.equals("m4v")
				|| ext.equals("qt")
				|| ext.equals("asf")
				|| ext.equals("wmv")
				|| ext.equals("mov")
				|| ext.equals("mkv")) {
			result="video/*";
		}else if (ext.equals("jpg") ||
				ext.equals("gif") ||
				ext.equals("png") ||
				ext.equals("jpeg") ||
				ext.equals("bmp")) {
			result="image/*";
		}else {
			MimeTypeMap mimeMap=MimeTypeMap.getSingleton();
        	String ft=mimeMap.getMimeTypeFromExtension(ext);
        	
        	if (ft!=null)
        		result=ft;
        	else
        		result="*/*";
		}
		
		return result;
	}
	
	public static Bitmap getThumbnail(File file, int size) {
		return getThumbnail(file, size, false);
	}

	//return thumbnail bitmap from file, cached in the thumbnail directory.
	public static Bitmap getThumbnail(File file, int size, boolean isMaxSize) {
		try{
			// The key combines path, size, modification time and isMaxSize, so changing the source
			// file or asking for another size or mode writes a new thumbnail instead of reusing
			// the old one.
			String md5=StringUtil.md5(file.getPath()+size+file.lastModified()+isMaxSize);
        	File f=new File(Env.ThumbnailDirectory, md5);
        	if (f.exists()) {
        		// A cache hit is returned as stored, without the size check below.
        		return BitmapFactory.decodeFile(f.getPath());
        	}
        	else {
            	Bitmap b = decodeFile(file, size);
            	
            	if (b==null) {
            		return null;
            	}

            	// Longest side of the downsampled image; decodeFile keeps it at or above size when
            	// the source is large enough.
            	int realSize = (b.getWidth()>b.getHeight()? b.getWidth() : b.getHeight());
            	
            	// A source smaller than the requested size is returned as decoded, and nothing is
            	// written to the cache.
            	if(size>realSize) {
            		//--Don't scale if set small size
            		return b;
            	}

            	Bitmap thb = null;
            	// isMaxSize keeps the aspect ratio by scaling the longest side to size: 1000x750
            	// with size 200 gives scale 5.0 and 200x150. Otherwise the image is stretched to a
            	// size-by-size square.
            	if(isMaxSize) {
            		double scale = (double)realSize/size;
            		thb = Bitmap.createScaledBitmap(b, (int) (b.getWidth() / scale), (int) (b.getHeight() / scale), true);
            	}
            	else {
            		thb = Bitmap.createScaledBitmap(b, size, size, true);
            	}
            	// Saved as JPEG at quality 100 under the hash name, so the next call with the same
            	// key finds it.
            	FileOutputStream out = new FileOutputStream(f);
            	thb.compress(Bitmap.CompressFormat.JPEG, 100, out);
            	out.flush();
            	out.close();
            	return thb;
           	}
    	}
    	catch(Exception ex) {
    		// Any failure here, a write error included, is logged and the method returns null.
    		WifiDasApp.e("getThumbnail:"+ex);
    	}
    	return null;
	}
	
	public static boolean isHiddenFile(File f) {
		return isHiddenFile(f.getName());
	}
	
	public static boolean isHiddenFile(String name) {
		for (String h:hiddenFiles) {
			if (h.equals(".")) {
				// An empty name makes substring(0, 1) throw StringIndexOutOfBoundsException.
				if (name.substring(0, 1).equals(h))
					return true;
			}else {
				if (name.equals(h))
					return true;
			}
		}
		
		return false;
	}

}
