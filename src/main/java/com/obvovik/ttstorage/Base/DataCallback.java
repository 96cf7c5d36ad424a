/*
 * Callback that hands back one result as an untyped Object.
 */
package com.obvovik.ttstorage.Base;

public interface DataCallback {
	void onResult(Object object);
}
