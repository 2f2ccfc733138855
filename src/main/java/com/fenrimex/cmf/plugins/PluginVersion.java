/*
 * Collects one version string per plugin as public static final constants, so each plugin's
 * version is read from one place without creating an instance.
 */
package com.fenrimex.cmf.plugins;

public class PluginVersion {
	
	/**
	 * These are compile-time constants, so reading code gets the value copied in when it is
	 * compiled; after changing one, that code must be rebuilt to see it.
	 */
	public final static String v_MBDLocation = "1.0";
	public final static String v_Gesture = "1.0";
	public final static String v_App = "1.0";	
	public final static String v_MFileTransfer = "1.0";	
	
	public final static String v_MConnection = "1.0";	
	public final static String v_MOffice = "1.0";	
	public final static String v_MPdf = "1.0";	

	public final static String v_MXFVoice = "1.0";	
	public final static String v_MBjca = "1.0";	
	public final static String v_MGdmap = "1.0";	
	public final static String v_MSqlcipher = "1.0";	
	public final static String v_MCamera = "1.0";	
	public final static String v_MPicture = "1.0";	
	public final static String v_MOcr = "1.0";
	public final static String v_MAlipay = "1.0";
	public final static String v_MBDPush = "1.0";
}
