package com.fenrimex.cmf.cordova.plugins.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;

import com.fenrimex.cmf.libraries.LogUtils;
import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// 图片缩略图工具
public class PictureThumbUtil {
	/**
	 * Both folders are fixed once, when the class loads; every path mapping below depends on them.
	 */
	private static String imageDir=null;// 图片文件夹
	private static String thumbsDir=null;// 缩略图文件夹

	static {
		// 获取cmf图片文件夹
		imageDir=Plugins.getImagePath();
		// 获取缩略图文件文件夹
		File dirImage=new File(imageDir);
		// The thumbnail folder sits next to the image folder, not inside it, and is created at
		// class load.
		File dirThumbs=new File(dirImage.getParent(), "thumbs");
		dirThumbs.mkdirs();
		thumbsDir=dirThumbs.getPath()+File.separator;
	}

	/**
	 * 获取缩略图文件路径
	 * 
	 * @param orgPath
	 *            原始图片的路径
	 * @return 缩略图路径
	 * @throws Exception
	 */
	static public String getThumbsPath(String orgPath) throws Exception {
		// 该路径不是cmf图片路径
		if (!orgPath.startsWith(imageDir)) {
			throw new Exception("path is not image dir");
		}
		// Swaps the image-folder prefix for the thumbnail folder, so a file at images/a/b.jpg maps
		// to thumbs/a/b.jpg.
		String thumbsPath=orgPath.replaceFirst(imageDir, thumbsDir);
		return thumbsPath;
	}

	/**
	 * 获取缩略图文件路径
	 * 
	 * @param orgFile
	 *            原始文件对象
	 * @return 缩略图路径
	 * @throws Exception
	 */
	static public String getThumbsPath(File orgFile) throws Exception {
		return getThumbsPath(orgFile.getPath());
	}

	/**
	 * 获取缩略图文件对象 获取对象时会创建上级目录
	 * 
	 * @param orgFile
	 *            原始文件对象
	 * @return 缩略图文件
	 * @throws Exception
	 */
	static public File getThumbsFile(File orgFile) throws Exception {
		File file=new File(getThumbsPath(orgFile.getPath()));
		// The parent folders are created here so that a later FileOutputStream on this file can
		// open it.
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * 获取缩略图位图
	 * 
	 * @param orgImagePath
	 *            原始图片的路径
	 * @return 缩略图位图，如果无法解码图片，则返回null
	 * @throws Exception
	 */
	static public Bitmap getThumbBitmap(String orgImagePath) throws Exception {
		Bitmap dstBitmap=null;

		BitmapFactory.Options opts=new BitmapFactory.Options();

		// The first pass reads only the dimensions and allocates no pixels. A width or height of 0
		// afterwards means the file could not be decoded.
		opts.inJustDecodeBounds=true;

		InputStream is=new FileInputStream(orgImagePath);
		try {
			BitmapFactory.decodeStream(is, null, opts);
		} finally {
			is.close();
		}

		int size=300;

		if (opts.outWidth!=0 && opts.outHeight!=0) { // 有图片存在
			// 计算最佳的截图范围
			int[] widthHeight=PictureThumbUtil.calculateAspectRatio(opts.outWidth, opts.outHeight, size, size);

			opts.inJustDecodeBounds=false;

			// Decodes an already reduced bitmap before the exact scale. For 4000x3000 into 300x300
			// the factor is 4000/300 = 13 and the final size is 300x225.
			opts.inSampleSize=PictureThumbUtil.calculateSampleSize(opts.outWidth, opts.outHeight, size, size);

			Bitmap unscaledBitmap;
			is=new FileInputStream(orgImagePath);
			try {
				unscaledBitmap=BitmapFactory.decodeStream(is, null, opts);
			} finally {
				is.close();
			}
			if (unscaledBitmap!=null)
				dstBitmap=Bitmap.createScaledBitmap(unscaledBitmap, widthHeight[0], widthHeight[1], true);

		}
		return dstBitmap;
	}

	/**
	 * 计算宽高比
	 * 
	 * @param origWidth
	 *            原图宽度
	 * @param origHeight
	 *            原图高度
	 * @param newWidth
	 *            期望宽度
	 * @param newHeight
	 *            期望高度
	 * @return 调整参数
	 */
	static public int[] calculateAspectRatio(int origWidth, int origHeight, int newWidth, int newHeight) {
		// When both sides are 0 or less, the original size is kept. When one side is given, the
		// other follows the source ratio. When both are given, the image is fitted inside the box.
		// Integer division truncates.
		if ((newWidth<=0) && (newHeight<=0)) {
			newWidth=origWidth;
			newHeight=origHeight;
		} else if (newWidth>0 && newHeight<=0) {
			newHeight=(newWidth*origHeight)/origWidth;

		} else if (newWidth<=0 && newHeight>0) {
			newWidth=(newHeight*origWidth)/origHeight;

		} else {
			double newRatio=(double)newWidth/(double)newHeight;
			double origRatio=(double)origWidth/(double)origHeight;

			if (origRatio>newRatio) {
				newHeight=(newWidth*origHeight)/origWidth;
			} else if (origRatio<newRatio) {
				newWidth=(newHeight*origWidth)/origHeight;
			}
		}
		int[] retval={newWidth,newHeight};
		return retval;
	}

	/**
	 * 计算缩略图比例因子
	 * 
	 * @param srcWidth
	 *            原图宽度
	 * @param srcHeight
	 *            原图高度
	 * @param dstWidth
	 *            期望宽度
	 * @param dstHeight
	 *            期望高度
	 * @return 比例因子
	 */
	static public int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		float srcAspect=(float)srcWidth/(float)srcHeight;
		float dstAspect=(float)dstWidth/(float)dstHeight;

		// The side that limits the fit sets the factor, so that side is not sampled below its
		// target. An unset side (<= 0) is left out, and the other side decides.
		if (dstHeight<=0 || (dstWidth>0 && srcAspect>dstAspect)) {
			return srcWidth/dstWidth;
		} else {
			return srcHeight/dstHeight;
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param path
	 *            图片文件路径
	 * @param frameWidth
	 *            期望宽度
	 * @param frameHeight
	 *            期望高度
	 * @return 图片
	 * @throws Exception
	 * @throws OutOfMemoryError
	 */
	static public Bitmap getScaledBitmap(String path, int frameWidth, int frameHeight) throws Exception, OutOfMemoryError {
		Bitmap bitmap=null;

		// No scaling requested
		if ((frameWidth<=0) && (frameHeight<=0)) {
			// When no frame is given, the full-resolution image is decoded unchanged.
			InputStream is=new FileInputStream(path);
			try {
				bitmap=BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

		} else {

			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds=true;

			InputStream is=new FileInputStream(path);
			try {
				BitmapFactory.decodeStream(is, null, opts);
			} finally {
				is.close();
			}

			if (opts.outWidth!=0 && opts.outHeight!=0) { // 有图片存在
				// 计算最佳的截图范围
				int[] widthHeight=PictureThumbUtil.calculateAspectRatio(opts.outWidth, opts.outHeight, frameWidth, frameHeight);

				opts.inJustDecodeBounds=false;

				opts.inSampleSize=PictureThumbUtil.calculateSampleSize(opts.outWidth, opts.outHeight, frameWidth, frameHeight);

				Bitmap unscaledBitmap;
				is=new FileInputStream(path);
				try {
					unscaledBitmap=BitmapFactory.decodeStream(is, null, opts);
				} finally {
					is.close();
				}
				if (unscaledBitmap!=null)
					bitmap=Bitmap.createScaledBitmap(unscaledBitmap, widthHeight[0], widthHeight[1], true);

			}
		}

		return bitmap;
	}

	/**
	 * 删除图片文件及其缩略图文件
	 * 
	 * @param orgFile
	 *            原始图片文件
	 * @throws Exception
	 */
	static public void deleteImageFile(File orgFile) throws Exception {
		// The thumbnail path is resolved first. If the file is outside the image folder this
		// throws and nothing is deleted.
		File thumbFile=getThumbsFile(orgFile);

		// 删除原始图片文件和扩略图文件
		orgFile.delete();
		thumbFile.delete();
	}

	/**
	 * 创建缩略图文件
	 * 
	 * @param orgFile
	 *            原始图片文件
	 * @throws Exception
	 */
	static public void saveThumbnail(File orgFile) throws Exception {
		// 获取缩略图
		File thumbFile=getThumbsFile(orgFile);

		// 保存缩略图
		Bitmap bitmap=getThumbBitmap(orgFile.getPath());
		// Thumbnails are always written as JPEG at quality 70; a file that cannot be decoded gets
		// none.
		if (bitmap!=null)
			PictureThumbUtil.saveBitmap(thumbFile, bitmap, 70);
	}

	/**
	 * 为图片添加水印文字
	 * 
	 * @param src
	 *            原始图片
	 * @param watermark
	 *            水印内容
	 * @return 带水印图片
	 */
	public static Bitmap addWatermarkToPicture(int color, Bitmap src, String watermark) throws OutOfMemoryError {
		if (src==null) {
			return null;
		} else {
			int w=src.getWidth();
			int h=src.getHeight();
			Bitmap newb=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv=new Canvas(newb);
			cv.drawBitmap(src, 0, 0, null);

			if (watermark!=null) {
				String[] wmList=watermark.split("\n");
				LogUtils.d("填写水印文字：", watermark);

				for (int index=0,maxWmRow=wmList.length;index<maxWmRow;index++) {
					Paint textPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DEV_KERN_TEXT_FLAG);
					// The font size scales with the image width: a 1000 px wide image gets 20 px
					// text.
					int fontSize=(w/50);
					textPaint.setTextSize(fontSize);
					Typeface font=Typeface.DEFAULT_BOLD;
					textPaint.setTypeface(font);
					textPaint.setColor(Color.WHITE);
					// A shadow in the given colour sets the white text apart from light
					// backgrounds.
					textPaint.setShadowLayer(1f, 0f, 0f, color);
					// Lines are stacked upward from the bottom. The last line sits at
					// h-(fontSize+5), and each earlier line is one row of fontSize+5 higher.
					cv.drawText(wmList[index], fontSize+10, h-((fontSize+5)*(maxWmRow-index)), textPaint);
				}
			}

			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			return newb;
		}
	}

	/**
	 * 生成图像文件
	 * 
	 * @param file
	 *            生成的文件对象
	 * @param bitmap
	 *            生成的位图
	 * @param quality
	 *            质量
	 * @throws Exception
	 */
	public static void saveBitmap(File file, Bitmap bitmap, int quality) throws Exception {
		// Any existing file is removed first, so the JPEG replaces it completely.
		if (file.exists()) {
			file.delete();
		}

		OutputStream os=new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
		} finally {
			os.close();
		}
	}

	/**
	 * 保存图片到系统相册
	 *
	 * @param context
	 *            环境变量
	 * @param bitmap
	 *            位图
	 * @param quality
	 *            质量（1-100）
	 * @throws Exception
	 */
	public static void saveAlbum(Context context, Bitmap bitmap, int quality) throws Exception {
		File appDir=new File(Environment.getExternalStorageDirectory(), "DCIM"+File.separator+context.getPackageName());
		appDir.mkdir();
		// The file name is the current time in milliseconds.
		String fileName=System.currentTimeMillis()+".jpg";
		File file=new File(appDir, fileName);
		FileOutputStream fos=new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		fos.flush();
		fos.close();

		// 广播: the media scan adds the saved file itself to the album, so no second copy is inserted.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
