/*
 * Builds the JSON result for one saved photo: its relative path, name, size and a fixed image/jpg
 * type. It can also include the full image and the thumbnail as Base64 JPEG strings, plus the OCR
 * code and text set through setOcr. Base64 encoding decodes the file to a bitmap, recompresses it
 * at quality 100, encodes it without line breaks and recycles the bitmap.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenrimex.cmf.cordova.plugins.picture.PictureFileHelper;
import com.fenrimex.cmf.cordova.plugins.picture.PictureThumbUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class JYPictureBackObj {
	
	private PictureFileHelper fileHelper;
	private boolean isBase64;
	private boolean isThumb;
	private int ocrCode;
	private String ocrString;

	public JYPictureBackObj(PictureFileHelper fileHelper, boolean isBase64, boolean isThumb){
		this.fileHelper = fileHelper;
		this.isBase64 = isBase64;
		this.isThumb = isThumb;
		this.ocrCode = 0;
		this.ocrString = "";
	}
	
	private String base64File(File file){
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return base64Image(bitmap, 100);
	}
	
	private String base64Image(Bitmap image, int quality)
	{
	    String data = null;
	    
	    ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
	    // If decoding returned null or compression fails, data stays null and null is returned.
	    if(image!=null && image.compress(Bitmap.CompressFormat.JPEG, quality, jpeg_data))
	    {
	        byte[] code = jpeg_data.toByteArray();
	        byte[] output = Base64.encode(code, Base64.NO_WRAP);
	        data = new String(output);
	    }
	    if(image!=null)
		    image.recycle();

	    return data;
	}
	
	public void setOcr(int code, String text){
		ocrCode = code;
		ocrString = text;
		// A null text becomes the string {}, while the constructor's default is an empty string
		// with code 0.
		if(ocrString==null){
			ocrString = "{}";
		}
	}
	
	public JSONObject toJSON(){
		JSONObject j = new JSONObject();
		try{
			j.put("filePath", fileHelper.getRelativePath());
			j.put("fileName", fileHelper.getName());
			j.put("fileSize", fileHelper.getFileSize());
			j.put("type", "image/jpg");
			// Encoding failures are swallowed, so the remaining fields are still written without
			// base64.
			if(isBase64){
				try{
					String base64 = base64File(fileHelper.getFile());
					j.put("base64", base64);
				}catch(Exception e){}				
			}
			if(isThumb){
				try{
					// The thumbnail file is located from the full image file by PictureThumbUtil.
					File thumbFile = PictureThumbUtil.getThumbsFile(fileHelper.getFile());
					String thumbBase64 = base64File(thumbFile);
					j.put("thumbBase64", thumbBase64);
				}catch(Exception e){}								
			}
			j.put("ocrCode", ocrCode);
			j.put("ocrString", ocrString);
		}catch(Exception e){
			e.printStackTrace();
		}
		return j;
	}
}
