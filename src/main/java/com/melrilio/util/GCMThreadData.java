/*
 * Carries one registration request to GCMThread: a context, an optional messaging instance and the
 * sender id. A null context turns the item into a stop signal.
 */
package com.melrilio.util;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMThreadData {
	private Context context = null;
	private GoogleCloudMessaging gcm = null;
	private String senderId = "";
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public GoogleCloudMessaging getGcm() {
		return gcm;
	}
	public void setGcm(GoogleCloudMessaging gcm) {
		this.gcm = gcm;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
}
