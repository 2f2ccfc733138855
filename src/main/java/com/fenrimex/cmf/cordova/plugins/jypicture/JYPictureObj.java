/*
 * Request settings parsed from JSON: target folder, default category index, integer flags where
 * only 1 means on, target size, quality, watermark text and a list of photo categories. The width
 * and height getters return the larger and the smaller of the two stored values, so they do not
 * depend on orientation. initLocalNumber builds each category's folder path from filedir and the
 * category code and stores how many entries that folder holds.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

import com.fenrimex.cmf.cordova.plugins.picture.PictureFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JYPictureObj {
	private String filedir; // 文件夹
	private int defaultIndex; // 默认选项
	private int base64; // 是否返回base64
	private int targetWidth; //压缩 长 / 宽
	private int targetHeight; //压缩 宽 / 长
	private int quality; // 质量
	private int thumbnail; // 是否返回缩略图
	private String watermarkText; // 水印
	private int saveToPhotoAlbum; // (若拍摄,则保存到相册)
	private List<JYPictureDetailObj> list; // 照片类型组
	
	public int getDefaultIndex(){
		return defaultIndex;
	}
	
	public void setDefaultIndex(int defaultIndex){
		this.defaultIndex = defaultIndex;
	}
	
	public String getFiledir() {
		return filedir;
	}

	public void setFiledir(String filedir) {
		this.filedir = filedir;
	}

	public boolean isBase64() {
		return base64 == 1;
	}

	public int getBase64() {
		return base64;
	}

	public void setBase64(int base64) {
		this.base64 = base64;
	}

	public int getTargetWidth() {
		// For example, stored width 600 and height 800 give 800 here and 600 from getTargetHeight.
		return Math.max(targetWidth, targetHeight);
	}

	public void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}

	public int getTargetHeight() {
		return Math.min(targetWidth, targetHeight);
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public String getWatermarkText() {
		return watermarkText;
	}

	public void setWatermarkText(String watermarkText) {
		this.watermarkText = watermarkText;
	}

	public boolean isSaveToPhotoAlbum() {
		return saveToPhotoAlbum == 1;
	}

	public int getSaveToPhotoAlbum() {
		return saveToPhotoAlbum;
	}

	public void setSaveToPhotoAlbum(int saveToPhotoAlbum) {
		this.saveToPhotoAlbum = saveToPhotoAlbum;
	}

	public boolean isThumbnail() {
		return thumbnail == 1;
	}

	public int getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(int thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public List<JYPictureDetailObj> getList() {
		// An empty list is created and kept when the JSON had none, so callers never get null.
		if(list == null){
			list = new ArrayList<JYPictureDetailObj>();
		}
		return list;
	}

	public void setList(List<JYPictureDetailObj> list) {
		this.list = list;
	}    	
	
	public JYPictureDetailObj getDetailObj(int index){
		// The index must be within the list's size, or get throws IndexOutOfBoundsException.
		return getList().get(index);
	}
	
	//初始化每个照片数量
	public void initLocalNumber(){
		PictureFileHelper fileHelper = new PictureFileHelper();
		String path = "";
		String first = getFiledir();
		if(first == null) first = "";
		// A separator is appended only to a non-empty part, so "a" and "b" join as "a/b/" and an
		// empty part adds nothing.
		if(first.length()>0 && !first.endsWith(File.separator)){
			first += File.separator;
		}
		path += first;
		// This reads the field rather than getList, so a missing list is not created here.
		if(list!=null){
			File dir;
			for(JYPictureDetailObj obj : list){
				String second = obj.getCode();
				if(second == null) second = "";
				if(second.length()>0 && !second.endsWith(File.separator)){
					second += File.separator;
				}
				String p = path + second;
				p = fileHelper.getCompletePath(p);
				dir = new File(p);
				// A category whose folder is not a directory keeps its earlier localNum, and
				// dir.list counts files and subfolders alike.
				if(dir.isDirectory()){
					obj.setLocalNum(dir.list().length);
				}
			}
		}
	}
}
