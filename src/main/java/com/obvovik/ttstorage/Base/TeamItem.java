/*
 * Plain serializable holder with no logic; payload and context start null, the four flags false,
 * and settings as a fresh TeamInfo.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;

import com.obvovik.ttstorage.constants.TeamInfo;

import java.io.Serializable;

/**
 * Plain holder whose public fields are read and written directly.
 */
public class TeamItem implements Serializable{
	
	public byte[] payload = null;
		
	public Boolean isSaved = false;
	public Boolean isDirty = false;
	public Boolean isLocked = false;
	public Boolean isReady = false;
	public TeamInfo settings = new TeamInfo();
	
	public Context context = null;
	
	
}
