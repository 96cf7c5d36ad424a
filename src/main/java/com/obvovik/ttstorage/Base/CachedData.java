package com.obvovik.ttstorage.Base;

import android.content.Context;

import com.obvovik.ttstorage.constants.NetworkData;

import java.io.Serializable;

/**
 * Plain holder whose public fields are read and written directly.
 */
public class CachedData implements Serializable{
	
	public byte[] payload = null;
		
	public Boolean isSaved = false;
	public Boolean isDirty = false;
	public NetworkData state = new NetworkData();
	public Context context = null;
	
}
