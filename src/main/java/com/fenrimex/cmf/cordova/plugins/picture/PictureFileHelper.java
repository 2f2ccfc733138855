/*
 * Builds file paths by joining a root, a relative folder and a name as plain strings, so a
 * non-empty dir must end with a separator to give a valid path.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;

public class PictureFileHelper {

	private static String root = null;
	private String dir = null;
	private String name = null;

	public PictureFileHelper() {
		// root is static and reset by every new instance, so the static getters return the root of
		// the last helper constructed, or null before any.
		root = Plugins.getImagePath();
	}

	// root:文件根目录
	public static String getRoot() {
		return root;
	}

	// dir:文件相对目录
	public String getDir() {
		return dir;
	}

	// name:文件名称(含扩展名)
	public String getName() {
		return name;
	}

	// relativePath:文件相对路径,相对于根目录,由dir和name组成
	public String getRelativePath() {
		return dir + name;
	}

	public String getCompleteDir() {
		return root + dir;
	}

	// completePath:文件完整路径
	public String getCompletePath() {
		return root + dir + name;
	}

	// 返回完整路径
	public static String getCompletePath(String relativePath) {
		return root + relativePath;
	}

	// 获取文件
	public File getFile() {
		return new File(getCompletePath());
	}

	// 获取文件大小(字节)
	public long getFileSize() {
		return getFile().length();
	}

	// 清空
	public void clear() {
		dir = null;
		name = null;
	}

	// 新增文件
	public void initPath(String imageDir, String imageName) {
		// null, an empty string and the text "null" all give an empty dir, putting the file
		// straight under root; the folders are created before the name is set.
		dir = ISNULL(imageDir) ? "" : imageDir;
		MKDIRS(root + dir);
		name = imageName;
	}

	// 初始化文件
	public void initFile(File file) throws Exception {
		String path = file.getAbsolutePath();
		if (!path.startsWith(root)) {
			throw new Exception("path is wrong !!!");
		}
		path = path.substring(root.length());
		int index = path.lastIndexOf("/");
		// The slash stays on dir: with root "/img/", the file "/img/a/b.jpg" gives dir "a/" and
		// name "b.jpg", and a file directly under root gives dir "".
		dir = path.substring(0, index + 1);
		name = path.substring(index + 1);
	}

	private boolean ISNULL(String string) {
		return string == null || string.equals("") || string.equals("null") ? true : false;
	}

	private void MKDIRS(String path) {
		final File dir = new File(path);
		dir.mkdirs();
	}

}
