/*
 * Plain serializable holder with no logic; payload starts null, both flags false, and state as a
 * fresh OfficialAccount.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;

import com.obvovik.ttstorage.constants.OfficialAccount;

import java.io.Serializable;

/**
 * Plain holder whose public fields are read and written directly.
 */
public class OfficialItem implements Serializable{
	
	public byte[] payload = null;
		
	public Boolean isSaved = false;
	public Boolean isDirty = false;
	public OfficialAccount state = new OfficialAccount();
	public Context context = null;
	
}
