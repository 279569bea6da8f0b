/*
 * Runs push registrations one at a time on its own thread. Each GCMThreadData taken from the input
 * queue produces exactly one registration id on the output queue. An item whose context is null
 * ends the loop.
 */
package com.melrilio.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GCMThread extends Thread {
	static final String TAG = "Second Earth";
	BlockingQueue<GCMThreadData> _inputQueue = new LinkedBlockingQueue<GCMThreadData>();
	BlockingQueue<String> _outputQueue = new LinkedBlockingQueue<String>();
	public void run()
	{
		while(true)
		{
			// regid is reset for each item, so a register call that throws IOException or
			// RuntimeException still posts "". The reader therefore still gets one answer per
			// request.
			String regid = "";
			try {
				GCMThreadData gcmData = _inputQueue.take();
				if(gcmData.getContext() == null)
				{
					Log.i(TAG, "GCMThread Exit!");
					break;
				}
				try
				{
					GoogleCloudMessaging gcm = gcmData.getGcm();
					Context context = gcmData.getContext();
					if(gcm == null)
					{
						// Without a supplied instance, one is fetched from the item's context.
						gcm = GoogleCloudMessaging.getInstance (context);
					}
					String senderID = gcmData.getSenderId();
					try
					{
						regid = gcm.register(senderID);
					}
					catch(IOException e)
					{
						Log.e (TAG, "Device Registered, Error: " + e.getMessage ());
					}
					
					Log.i (TAG, "Device registered, registration ID=" + regid);
				}
				catch (RuntimeException e)
				{
				}

				_outputQueue.put(regid);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public BlockingQueue<GCMThreadData> get_inputQueue() {
		return _inputQueue;
	}
	public void set_inputQueue(BlockingQueue<GCMThreadData> _inputQueue) {
		this._inputQueue = _inputQueue;
	}
	public BlockingQueue<String> get_outputQueue() {
		return _outputQueue;
	}
	public void set_outputQueue(BlockingQueue<String> _outputQueue) {
		this._outputQueue = _outputQueue;
	}
}
