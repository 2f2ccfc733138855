/*
 * Reads the orientation tag of one image file and turns it into clockwise degrees; createInFile
 * must run before readExifData, which sets the value getOrientation maps.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.media.ExifInterface;

import java.io.IOException;

// 图片Exif信息: 读取拍摄方向
public class ExifHelper {

	private ExifInterface inFile = null;
	private int orientation = ExifInterface.ORIENTATION_NORMAL;

	// 打开图片文件的Exif信息, 文件不可读时抛出IOException
	public void createInFile(String filePath) throws IOException {
		inFile = new ExifInterface(filePath);
	}

	public void readExifData() {
		orientation = inFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	// 方向(角度): 0, 90, 180, 270
	public int getOrientation() {
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		// Every other tag value, including mirrored ones and a missing tag, counts as 0 degrees.
		default:
			return 0;
		}
	}

	// 图片已按方向旋转后, 方向恢复为正常
	public void resetOrientation() {
		orientation = ExifInterface.ORIENTATION_NORMAL;
	}
}
