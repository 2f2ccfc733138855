/*
 * Finds Android resource ids at runtime by name and type within the application's package, so code
 * can reach layouts, ids, strings and other resources without a compiled R class. init must run
 * first, and Plugins.init calls it. Each typed helper passes its type name to getIdentifier.
 */
package com.fenrimex.cmf.plugins;

import android.content.Context;

public class RES {
	
	private static Context con = null;
	private static String PackageName = null;

	public static void init(Context con){
		RES.con = con.getApplicationContext();
		RES.PackageName = con.getApplicationContext().getPackageName() ;
	}
	
	public static int layout(String layoutname) {
		return getIdentifier(layoutname, "layout");
	}
	
	public static int id(String idname) {
		return getIdentifier(idname, "id");
	}
	
	public static int string(String stringname) {
		return getIdentifier(stringname, "string");
	}
	
	public static int drawable(String draname) {
		return getIdentifier(draname, "drawable");
	}

	public static int anim(String animname) {
		return getIdentifier(animname, "anim");
	}
	
	public static int color(String sColor) {
		return getIdentifier(sColor, "color");
	} 

	public static int raw(String rawname) {
		return getIdentifier(rawname, "raw");
	}
	
	/**
	 * 得到某类资源的唯一id
	 */
	public static int getIdentifier(String name, String defType) {
		// Android returns 0 when no resource of that name and type exists, so callers should check
		// for 0.
		return con.getResources().getIdentifier(name, defType,
				PackageName);
	}
}
