package com.fenrimex.cmf.cordova.plugins.picture;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaInterface;

// 图片地址辅助: 普通路径, file:// 和 content:// 地址
public class FileHelper {

	private static final String FILE_PROTOCOL = "file://";

	// 去掉 file:// 前缀, 其他地址原样返回
	public static String stripFileProtocol(String uriString) {
		if (uriString.startsWith(FILE_PROTOCOL)) {
			uriString = uriString.substring(FILE_PROTOCOL.length());
		}
		return uriString;
	}

	// 打开地址对应的输入流: content:// 由内容解析器打开, 其余按文件路径打开
	public static InputStream getInputStreamFromUriString(String uriString, CordovaInterface cordova) throws IOException {
		if (uriString.startsWith("content:")) {
			return cordova.getActivity().getContentResolver().openInputStream(Uri.parse(uriString));
		}
		return new FileInputStream(stripFileProtocol(uriString));
	}
}
