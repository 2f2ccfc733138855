/*
 * Keeps one inflated list-row view and the child views found in it, so an adapter's getView can
 * reuse both when the list hands back a recycled row. The holder is stored as the row view's tag,
 * which is how get finds it again; each child id is searched once and then served from a sparse
 * array, and the setters return the holder so calls can be chained.
 */
package com.fenrimex.cmf.cordova.plugins.picture.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.picture.PictureThumbUtil;

// 列表项的视图缓存
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// With attachToRoot false the row takes the parent's layout parameters but is left for the
		// list to add.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get relies on this tag, and a recycled convertView whose tag is not a ViewHolder makes
		// its cast fail.
		mConvertView.setTag(this);
	}

	// 复用convertView的ViewHolder, 没有时新建
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	// 显示图片文件的缩略图, 无法解码时保留原图
	public ViewHolder setImageByUrl(int viewId, String url) {
		try {
			Bitmap bitmap = PictureThumbUtil.getThumbBitmap(url);
			if (bitmap != null) {
				ImageView view = getView(viewId);
				view.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return this;
	}
}
