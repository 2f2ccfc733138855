/*
 * Holds the integer codes for a gesture point's normal, selected and wrong states.
 */
package com.fenrimex.cmf.cordova.plugins.gesture.common;

public class Constants {

	// 普通状态
	public static final int POINT_STATE_NORMAL = 0;
	// 选中状态
	public static final int POINT_STATE_SELECTED = 1;
	// 错误状态
	public static final int POINT_STATE_WRONG = 2;

}
