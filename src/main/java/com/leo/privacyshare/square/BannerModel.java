/*
 * Gson model for one banner entry; each public field is filled from the JSON key named in its
 * SerializedName annotation.
 */
package com.leo.privacyshare.square;

import com.google.gson.annotations.SerializedName;

/**
* 广场Banner数据模型
*/
public class BannerModel{

	@SerializedName("baseType")
	public int mBaseType;
	
	@SerializedName("img")
	public String mImg;
	
	@SerializedName("id")
	public String mId;
	
	@SerializedName("dest")
	public String mDest;
	
	@SerializedName("type")
	public int mType;
	
}
