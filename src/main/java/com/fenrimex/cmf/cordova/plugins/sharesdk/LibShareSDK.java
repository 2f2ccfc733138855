/*
 * Wraps ShareSDK's one-click share dialog in three static showOnekeyShare overloads. Each overload
 * first runs initShareSDK, then builds an OnekeyShare in dialog, non-silent mode with a default
 * title and text. It then installs a per-platform callback that rewrites the share parameters once
 * the user picks a target. The overloads differ in payload: the four-argument one shares a local
 * image file, the six-argument one shares a web page with the app's launcher icon as bitmap, and
 * the seven-argument one uses a caller-supplied drawable resource id. Platforms not named in a
 * callback are left untouched by it.
 */
package com.fenrimex.cmf.cordova.plugins.sharesdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * 
 * 封装分享
 * 
 * */

public class LibShareSDK {

	
	/**
	 * 
	 * 初始化分享SDK
	 * 
	 * */
	public static void initShareSDK(Context context) {
		ShareSDK.initSDK(context);// 主要是用来配置分享需要等平台相关key的等问题， 请登录ShareSDK官网
		// ShareSDK 连接超时，不设置默认单位毫秒
		int time = 20000;
		// The same 20000 ms (20 s) value is used for both connect and read timeouts, and these
		// settings are reapplied on every call, because each showOnekeyShare overload calls this
		// method again.
		ShareSDK.setConnTimeout(time);
		// ShareSDK 读取超时，不设置默认单位毫秒
		ShareSDK.setReadTimeout(time);
	}

	/**
	 * 
	 * 封装showShare方法
	 * 
	 * @param title
	 *            短信标题
	 * @param message
	 *            短信内容
	 * @param imagePath
	 *            图片路径
	 * */
	public static void showOnekeyShare(Context context, final String title, final String message, final String imagePath) {

		// Runs on every show, so the SDK and its timeouts are set up even if the plugin's
		// initialize has not run for this context.
		initShareSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 以对话框方式显示
		oks.setDialogMode();
		// 是否直接分享
		oks.setSilent(false);

		// 标题的话没有统一的用短信的标题
		oks.setTitle(title);
		// text是分享文本，所有平台都需要这个字段,我这是所有的平台都分享一样的文字，特殊的可以自己判断一下
		oks.setText(message);

		// 按平台定制分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

				// Platform names are matched by exact, case-sensitive string comparison, so a name
				// spelled any other way matches no branch and the callback changes nothing for it.
				if ("Wechat".equals(platform.getName())) {
					//分享图片
					paramsToShare.setShareType(Platform.SHARE_IMAGE);
					paramsToShare.setText(message);
					paramsToShare.setImagePath(imagePath);

				} else if ("WechatMoments".equals(platform.getName())) {
					
					// Unlike the Wechat branch, this one also sets the title, so Moments receives
					// both title and message with the image.
					paramsToShare.setShareType(Platform.SHARE_IMAGE);
					paramsToShare.setText(message);
					paramsToShare.setTitle(title);
					paramsToShare.setImagePath(imagePath);


				} else if ("ShortMessage".equals(platform.getName())) {
					//短信只支持文字并且类型为Text
					paramsToShare.setShareType(Platform.SHARE_TEXT);
					// The SMS branch sends message text only; imagePath is not attached here.
					paramsToShare.setText(message);
				}
				else if ("QQ".equals(platform.getName())) {

					paramsToShare.setShareType(Platform.SHARE_IMAGE);
					paramsToShare.setText(message);
					paramsToShare.setImagePath(imagePath);

				}
				else if ("SinaWeibo".equals(platform.getName())) {

					paramsToShare.setShareType(Platform.SHARE_IMAGE);
					paramsToShare.setText(message);
					paramsToShare.setImagePath(imagePath);

				}
			}
		});
		oks.show(context);
		
	}

	/**
	 * 
	 * 封装showShare方法(超链接)
	 * 
	 * @param messageUrl
	 *            图片链接
	 * @param otherUrl
	 *            超链接
	 * @param title
	 *            短信标题
	 * @param message
	 *            短信内容
	 * @param content
	 *            分享文本
	 * */
	public static void showOnekeyShare(Context context,final String messageUrl,final String otherUrl, final String title, final String message, final String content) {

		initShareSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 以对话框方式显示
		oks.setDialogMode();
		// 是否直接分享
		oks.setSilent(false);

		// 标题的话没有统一的用短信的标题
		oks.setTitle(title);
		// text是分享文本，所有平台都需要这个字段,我这是所有的平台都分享一样的文字，特殊的可以自己判断一下
		oks.setText(message+""+otherUrl);
		
		// The launcher icon is decoded once, before the dialog opens, and captured by the
		// callback; only the QQ branch below uses it as bitmap data.
		Resources resources = context.getResources();
		final Bitmap imageData  = BitmapFactory.decodeResource(resources, context.getApplicationContext().getApplicationInfo().icon);

		// 按平台定制分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

				// Wechat gets a web-page share whose text is content, not the dialog-level
				// message+otherUrl: messageUrl is the thumbnail URL and otherUrl the link.
				if ("Wechat".equals(platform.getName())) {
					//聊天界面
					paramsToShare.setTitle(title);
					paramsToShare.setImageUrl(messageUrl);//图片链接
					paramsToShare.setText(content); //分享文本
					paramsToShare.setUrl(otherUrl);//超链接
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				} else if ("WechatMoments".equals(platform.getName())) {
					
					//朋友圈
					paramsToShare.setTitle(title+content);
					// The line above puts title and content together into the title, e.g. "A" and
					// "B" give "AB", because this branch sets no separate text.
					paramsToShare.setImageUrl(messageUrl);//图片链接
					
					paramsToShare.setUrl(otherUrl);//超链接
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);

				} else if ("QQ".equals(platform.getName())) {
					
					// QQ sets its link with setTitleUrl and gets both the bitmap icon and
					// messageUrl as image sources.
					paramsToShare.setTitle(title);
					paramsToShare.setText(content); //分享文本
					paramsToShare.setImageData(imageData); //bitmap格式的图片
	                paramsToShare.setTitleUrl(otherUrl);//超链接
	                paramsToShare.setImageUrl(messageUrl);//图片链接
	                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				}
				else if ("ShortMessage".equals(platform.getName())) {
					//短信
					//短信只支持文字并且类型为Text
					paramsToShare.setText(message+""+messageUrl);
				}
			}
		});
		// The callback runs later, once per selected platform, so it works on the captured final
		// arguments and bitmap; the SMS branch sends message followed by messageUrl, not otherUrl.
		oks.show(context);
		
	}
	
	/**
	 * 
	 * 封装showShare方法(超链接)
	 * 
	 * @param messageUrl
	 *            短信中附带的链接
	 * @param otherUrl
	 *            超链接
	 * @param title
	 *            短信标题
	 * @param message
	 *            短信内容
	 * @param content
	 *            分享文本
	 * @param resources
	 *            图片资源id
	 * */
	public static void showOnekeyShare(Context context, String messageUrl,final String otherUrl, final String title, final String message, final String content, int resources) {

		initShareSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 以对话框方式显示
		oks.setDialogMode();
		// 是否直接分享
		oks.setSilent(false);

		// 标题的话没有统一的用短信的标题
		oks.setTitle(title);
		// text是分享文本，所有平台都需要这个字段,我这是所有的平台都分享一样的文字，特殊的可以自己判断一下
		oks.setText(message+""+otherUrl);
		
		@SuppressWarnings("deprecation")
		Resources res = context.getResources();
		// resources is a drawable id decoded here instead of the launcher icon; every
		// image-bearing branch below attaches this bitmap.
		final Bitmap imageData  = BitmapFactory.decodeResource(res,resources);

		// 按平台定制分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

				if ("Wechat".equals(platform.getName())) {
					//聊天界面
					paramsToShare.setTitle(title);
					paramsToShare.setImageData(imageData);
					// In this overload otherUrl serves as both image URL and link for Wechat and
					// Moments; messageUrl reaches only the SMS text.
					paramsToShare.setImageUrl(otherUrl);//图片链接
					paramsToShare.setText(content);
					paramsToShare.setUrl(otherUrl);//超链接
					
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				} else if ("WechatMoments".equals(platform.getName())) {
					
					//朋友圈
					paramsToShare.setTitle(content);
					paramsToShare.setImageData(imageData);
					paramsToShare.setImageUrl(otherUrl);//图片链接
					paramsToShare.setUrl(otherUrl);//超链接
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);

				} else if ("QQ".equals(platform.getName())) {
					
					// QQ here joins title and content into the title and sets its link with
					// setUrl, whereas the six-argument overload uses setTitleUrl.
					paramsToShare.setTitle(title+content);
					paramsToShare.setImageData(imageData); //bitmap格式的图片
	                paramsToShare.setUrl(otherUrl);//超链接
	                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				}
				else if ("ShortMessage".equals(platform.getName())) {
					//短信
					//短信只支持文字并且类型为Text
					paramsToShare.setText(message+""+messageUrl);
				}
			}
		});
		oks.show(context);
		
	}
}
