/*
 * Finds writable storage roots and sets up the app's cache and thumbnail directories. A mount
 * point is kept when it appears on a vold block-device line in /proc/mounts, is also listed as a
 * dev_mount entry in /system/etc/vold.fstab, and is an existing writable directory. A missing or
 * unreadable file just leaves its list empty. initCacheDirectory stores the results in Env fields,
 * which the cache helpers below read, so it must run before them.
 */
package com.wellarel.util;

import android.os.Environment;

import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class FileUtil {

	/**
	 * When external storage is mounted, its standard path is returned. Otherwise the first scanned
	 * location is used, and get(0) cannot go out of range because getAllStorageLocations adds the
	 * default directory when nothing qualifies.
	 */
	public static String getSDCardPath() {
		String sdState = Environment.getExternalStorageState();
		if(sdState.equals(Environment.MEDIA_MOUNTED)) {		//从内部获取SD卡根目录
			return Environment.getExternalStorageDirectory().getPath();
		} else {
			List<String> sdTemp = getAllStorageLocations();
			return sdTemp.get(0);
		}
	}
	
	public static List<String> getAllStorageLocations() {		//获得所有装载的内存根目录
		List<String> mMounts = new ArrayList<String>();
		List<String> mVold = new ArrayList<String>();
		
		try {
			File mountFile = new File("/proc/mounts");
			if(mountFile.exists()){
				Scanner scanner = new Scanner(mountFile);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					// /proc/mounts fields are space-separated as device, mount point, type and so
					// on. For example, "/dev/block/vold/179:1 /mnt/sdcard vfat ..." yields
					// "/mnt/sdcard".
					if (line.startsWith("/dev/block/vold/")) {
						String[] lineElements = line.split(" ");
						String element = lineElements[1];
						
						mMounts.add(element);
					}
				}
				scanner.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File voldFile = new File("/system/etc/vold.fstab");
			if(voldFile.exists()){
				Scanner scanner = new Scanner(voldFile);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.startsWith("dev_mount")) {
						String[] lineElements = line.split(" ");
						// Index 2 is the mount point of a dev_mount line. It is cut at any colon,
						// so "/mnt/sdcard:x" becomes "/mnt/sdcard" and can match a /proc/mounts
						// entry.
						String element = lineElements[2];
						
						if (element.contains(":"))
							element = element.substring(0, element.indexOf(":"));
						
						mVold.add(element);
					}
				}
				scanner.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Drops mounts that vold.fstab does not list. The i-- steps back after a removal so the
		// element shifted into slot i is still checked.
		for (int i=0; i<mMounts.size(); i++) {
			String mount = mMounts.get(i);
			if (!mVold.contains(mount)) {
				mMounts.remove(i--);
			}
		}
		mVold.clear();
		
		List<String> paths = new ArrayList<String>();
		Iterator<String> iter = mMounts.iterator();
		while(iter.hasNext()){
			String item = iter.next();
			File root = new File(item);
			// Keeps only existing, writable directories and skips paths already added. An empty
			// result falls back to the default external storage path.
			if (root.exists() && root.isDirectory() && root.canWrite()) {
				if(!paths.contains(item)) {
					paths.add(item);
				}
			}
		}
		mMounts.clear();
		if(paths.isEmpty()){
			paths.add(Environment.getExternalStorageDirectory().getPath());
		}
		return paths;
	}

	public static Map<String,File> getAllStorageLocationsMap() {		//获得所有装载的内存根目录
		Map<String,File> devices = new HashMap<String,File>(10);
		List<String> mMounts = new ArrayList<String>(10);
		List<String> mVold = new ArrayList<String>(10);
		// "/mnt/sdcard" is seeded into both lists, so it always passes the vold filter and, if
		// writable, gets the first key. The scans skip it so it is not added twice.
		mMounts.add("/mnt/sdcard");
		mVold.add("/mnt/sdcard");
		
		try {
			File mountFile = new File("/proc/mounts");
			if(mountFile.exists()){
				Scanner scanner = new Scanner(mountFile);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.startsWith("/dev/block/vold/")) {
						String[] lineElements = line.split(" ");
						String element = lineElements[1];
						
						if (!element.equals("/mnt/sdcard"))		//过滤掉 /mnt/sdcard 目录
							mMounts.add(element);
					}
				}
				scanner.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File voldFile = new File("/system/etc/vold.fstab");
			if(voldFile.exists()){
				Scanner scanner = new Scanner(voldFile);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.startsWith("dev_mount")) {
						String[] lineElements = line.split(" ");
						String element = lineElements[2];
						
						if (element.contains(":"))
							element = element.substring(0, element.indexOf(":"));

						if (!element.equals("/mnt/sdcard"))		//过滤掉 /mnt/sdcard 目录
							mVold.add(element);
					}
				}
				scanner.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		for (int i=0; i<mMounts.size(); i++) {
			String mount = mMounts.get(i);
			if (!mVold.contains(mount)) {
				mMounts.remove(i--);
			}
		}
		mVold.clear();

		List<String> paths = new ArrayList<String>(10);
		//按目录内容（文件名hash和大小）去重，内容相同的目录只保留第一个
		int sdCardIndex = 0;
		for (String item: mMounts) {
			File root = new File(item);
			if (root.exists() && root.isDirectory() && root.canWrite()) {
				File[] files = root.listFiles();
				// Fingerprints the root's listing with name-hash:length for each entry. A single
				// 10-byte file "a" gives "[97:10, ]". Roots with the same fingerprint collapse to
				// the first, and a null listing gives "[]", so two unreadable roots also count as
				// duplicates.
				String hash = "[";
				if (files!=null) {
					for (File file: files) {
						hash += (file.getName().hashCode()+":"+file.length()+", ");
					}
				}
				hash+="]";
				if(!paths.contains(hash)) {
					// Keys follow the order in which roots are kept: "sdCard", then
					// "externalSdCard", then "sdCard_2", "sdCard_3" and so on. The index advances
					// only when a root is kept.
					String key = sdCardIndex==0?"sdCard":(sdCardIndex==1?"externalSdCard":"sdCard_"+sdCardIndex);
					sdCardIndex++;
					paths.add(hash);
					devices.put(key, root);
				}
			}
		}

		mMounts.clear();
		if(devices.isEmpty()) {
			devices.put("sdCard", Environment.getExternalStorageDirectory());
		}
		return devices;
	}
	
	/**
	 * The argument is used only when external storage is not mounted. Otherwise the cache is
	 * Env.Cache_Path under external storage. DataDirectory is the cache's parent, and .thumbnail
	 * is created beside the cache.
	 */
	public static void initCacheDirectory(File CacheDirectory) {
		File f = CacheDirectory;
		
		String sdState = Environment.getExternalStorageState();
		if(sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			f = new File(sdDir, Env.Cache_Path);
		}
		
		if(!f.exists()) {
			// The mkdirs result is only logged. The Env fields are set even if creation failed.
			WifiDasApp.d("Create CacheDirectory: "+f.mkdirs());
		}
		Env.CacheDirectory = f;
		Env.DataDirectory = f.getParentFile();
		
		File thumbnailDir = new File(Env.DataDirectory, ".thumbnail");
		if(!thumbnailDir.exists()) {
			WifiDasApp.d("Create thumbnailDir: "+thumbnailDir.mkdirs());
		}
		Env.ThumbnailDirectory = thumbnailDir;
		
		Env.Pad_RootPath = getSDCardPath();
	}
	
	public static void showCacheFiles() {
		File f = Env.CacheDirectory;
		File files[] = f.listFiles();
		for (int i = 0; i < files.length; i++) {
		}
	}

	public static void deleteCacheFiles() {
		File f = Env.CacheDirectory;
		File files[] = f.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then there is
		// nothing to delete. A non-empty subdirectory fails to delete and is only logged.
		for (int i = 0; files != null && i < files.length; i++) {
			boolean success = files[i].delete();
			WifiDasApp.d("del cache file: "+files[i].getName()+" ==> "+success);
		}
	}
}
