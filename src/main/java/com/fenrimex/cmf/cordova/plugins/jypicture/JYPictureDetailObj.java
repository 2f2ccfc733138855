/*
 * A plain data holder for one photo category of a request: its name, folder code, OCR type and
 * URL, local and server photo counts, file name prefix and photo limit.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

public class JYPictureDetailObj {
	private String name; // 名称
	private String code; // 影像类型(文件夹名)
	private int ocrCode; // OCR类型
	private String ocrUrl; // OCR识别网址
	/**
	 * JYPictureObj.initLocalNumber sets this from the number of entries in the category's folder.
	 */
	private int localNum; // 本地图片数量
	private int serNum; // 服务器图片数量
	private String filenamePrefix;// 照片名前缀
	private int maxPhoto;//限制数量
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getOcrCode() {
		return ocrCode;
	}

	public void setOcrCode(int ocrCode) {
		this.ocrCode = ocrCode;
	}

	public String getOcrUrl() {
		return ocrUrl;
	}

	public void setOcrUrl(String ocrUrl) {
		this.ocrUrl = ocrUrl;
	}

	public int getLocalNum() {
		return localNum;
	}

	public void setLocalNum(int localNum) {
		this.localNum = localNum;
	}
	
	/**
	 * Adds one to localNum without checking it against maxPhoto.
	 */
	public void addLocalNum() {
		localNum += 1;
	}

	public int getSerNum() {
		return serNum;
	}

	public void setSerNum(int serNum) {
		this.serNum = serNum;
	}

	public String getFilenamePrefix() {
		return filenamePrefix;
	}

	public void setFilenamePrefix(String filenamePrefix) {
		this.filenamePrefix = filenamePrefix;
	}

	public int getMaxPhoto() {
		return maxPhoto;
	}

	public void setMaxPhoto(int maxPhoto) {
		this.maxPhoto = maxPhoto;
	}
	
}
