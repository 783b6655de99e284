/*
 * Stand-in for Umeng's update service (com.mobclick.android): the listener that the update check
 * reports to.
 */
package com.mobclick.android;

public interface UmengUpdateListener {

	public void onUpdateReturned(int status);
}
