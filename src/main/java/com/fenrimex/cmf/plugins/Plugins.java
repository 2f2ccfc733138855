/*
 * Keeps process-wide plugin settings in static fields: context, app path, an environment label,
 * screen size and four storage directories. init stores the context and also initialises RES, so
 * it must run before any RES lookup. One initPath overload must run before any path getter,
 * because the paths start null. Each getter creates its directory before returning it.
 */
package com.fenrimex.cmf.plugins;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Plugins {
	public static Context context = null;
	public static String appPath = null;
	public static String environment = "" ;
	public static int SCREEN_WIDTH = 0 ;
	public static int SCREEN_HEIGHT = 0 ;
	
	/**
	 * True after the Context overload of initPath and false after the explicit one; the last call
	 * wins.
	 */
	private static boolean usesDefaultPath = true ;

	// 该路径可用于存储普通文件
	private static String rootPath = null;
	// 该路径专门用于缓存
	private static String cachePath = null;
	// 该路径专用于存储图片
	private static String imagePath = null;
	// 该路径用于存储文件
	private static String docPath = null;
	
	public static void init(Context context,String appPath){
		Plugins.context = context ;
		Plugins.appPath = appPath ;
		RES.init(Plugins.context);
	}
	
	public static void initEnvironment(String environment) {
		Plugins.environment = environment ;
	}
	
	public static void initScreen(int screenWidth, int screenHeight) {
		SCREEN_WIDTH = screenWidth;
		SCREEN_HEIGHT = screenHeight;
	}
	
	public static void initPath(Context con){
		usesDefaultPath = true ;
		if (isSdcardExist()) {
			// Mounted external storage gives a root such as
			// <external>/Android/data/com.example.app/; otherwise the root is the parent of the
			// internal cache dir.
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
					+ con.getPackageName() + "/";
		} else {
			rootPath = con.getCacheDir().getParentFile().getPath() + "/";
		}
		cachePath = rootPath + "cache/";
		imagePath = rootPath + "image/";
		docPath = rootPath + "doc/";
	}

	
	public static void initPath(String rootPath, String cachePath, String imagePath,
			String docPath) {
		usesDefaultPath = false ;
		Plugins.rootPath = rootPath;
		Plugins.cachePath = cachePath;
		Plugins.imagePath = imagePath;
		Plugins.docPath = docPath;
	}
	
	public static boolean isUsesDefaultPath(){
		return usesDefaultPath ;
	}

	public static boolean isSdcardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
	}
	
	private static String checkDir(String dir) {
		File file = new File(dir);
		// The mkdirs result is ignored, so the path is returned even when creation fails. A null
		// dir, as before any initPath, throws NullPointerException here.
		file.mkdirs();
		return dir;
	}
	
	public static String getRootPath(){
		return checkDir(rootPath);
	}
	
	public static String getCachePath(){
		return checkDir(cachePath);
	}
	
	public static String getImagePath(){
		return checkDir(imagePath) ;
	}

	public static String getDocPath(){
		return checkDir(docPath);
	}
}
