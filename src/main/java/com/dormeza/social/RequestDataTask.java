/*
 * Loads one app request by its ID with a Graph GET and passes its fields to native code through
 * nativeFacebookRequestReceived. The callback reads the message, the recipient id and the sender
 * name and id. It then parses an optional JSON string in data: its requestType picks the reported
 * code and every other key becomes a key;value; pair. Errors and exceptions are reported as 700.
 * The finally block calls EziSocialManager.deleteRequest for this ID on every outcome of the
 * callback, including a response with neither an error nor a graph object, which reports nothing.
 */
package com.dormeza.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.Iterator;

import org.json.JSONObject;

class RequestDataTask implements Runnable {

	private final Session session;
	/**
	 * Used directly as the graph path of the GET, and echoed back to native code on success.
	 */
	private final String requestID;
	/**
	 * The success and exception paths skip the native call when this is 0; the error path does not
	 * check it.
	 */
	private final long callback_address;
	
	RequestDataTask(Session facebookSession, String request, long callback) {
		session = facebookSession;
		requestID = request;
		callback_address = callback;
	}
	
	@Override
	public void run() {
    	
        // There are no parameters, so the server's default fields for the request object are
        // returned.
        final Request dataFetchRequest = new Request(session, requestID, null, HttpMethod.GET, new Request.Callback(){
        
        	@Override
        	public void onCompleted(Response response){
        		                
        		// One try covers all parsing, so a missing to or from object, or malformed data
        		// JSON, lands in the catch below and is reported as 700.
        		try{
                
                GraphObject graphObject = response.getGraphObject();
                FacebookRequestError error = response.getError();
                if (error != null) {
                	if (EziSocialManager.mEnableDebugLogs) {
	                	Log.e("EziSocialManager", "Got error while processing in coming request. Returning back!");
                	}
                	Log.e("EziSocialManager", "Error = " + error.getErrorMessage());
                	final String errorMessage = error.toString();
                    EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
        			{
            			@Override
            			public void run()
            			{
            				// Code 700 with seven empty strings and the error text as the last
            				// argument.
            				EziSocialManager.nativeFacebookRequestReceived(callback_address, 700, "", "", "", "", "", "", errorMessage);
            			}
        			});
                }
                else if (graphObject != null){
                    final String message = (String)graphObject.getProperty("message");
                    JSONObject to = (JSONObject)graphObject.getProperty("to");
                    final String receiverID = to.getString("id");
                    JSONObject from = (JSONObject)graphObject.getProperty("from");
                    final String senderName = from.getString("name");
                    final String senderID = from.getString("id");
                    if (EziSocialManager.mEnableDebugLogs) {
	                    Log.v("EziSocialManager", "Message = " + message);
	                    Log.v("EziSocialManager", "Sender Name = " + senderName);
                    }
                    int requestType = 0;
                    String resultString = "";	                    
                    if(graphObject.getProperty("data") != null) {
                    	// data arrives as a JSON-encoded string, so it is parsed a second time
                    	// into an object.
                    	JSONObject dataObject = new JSONObject((String)graphObject.getProperty("data"));
                        if (EziSocialManager.mEnableDebugLogs) {
                    		Log.v("EziSocialManager", "Data Object " + dataObject.toString());
                        }
                    	Iterator<String> keys = dataObject.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            String value = dataObject.getString(key);
	                        // Example: data {"requestType":"1","level":"5"} gives requestType 1
	                        // and resultString "level;5;". A non-numeric requestType throws and is
	                        // reported through the catch as 700.
	                        if(key.equalsIgnoreCase("requestType")) {
	                            requestType = new Integer(value);
	                        }
	                        else {
	                        	resultString += key;
	                        	resultString += ";";
	                        	resultString += value;
	                        	resultString += ";";
	                        }
                            if (EziSocialManager.mEnableDebugLogs) {
                            	Log.v("EziSocialManager", "<Key, Value> = <" + key + ", " + value + ">");
                            }
                        }
                    }	                    

	                final String fResultString = resultString;
	                final int fRequestType;
	                // With no requestType key the value stays 0 and maps to 706. Values outside 0
	                // to 2 map to 0.
	                switch(requestType)
	            	{
		            	case 0:
		            		fRequestType = 706;
		            		break;
		            	case 1:
		            		fRequestType = 705;
		            		break;
		            	case 2:
		            		fRequestType = 707;
		            		break;
		            	default:
		            		fRequestType = 0;	            		
	            	}
                    EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
        			{
            			@Override
            			public void run()
            			{
            				// Checked when the event runs on the GL thread; with no callback only
            				// a debug log is written.
            				if(callback_address != 0)
							{
								if (EziSocialManager.mEnableDebugLogs) {
									Log.v("EziSocialManager", "Fetched all data from Request ID = " + requestID);
									Log.v("EziSocialManager", "Passing value to CPP code");
                            	}
								// Argument order is code, request ID, message, sender id, sender
								// name, receiver id, extra pairs, status text.
								EziSocialManager.nativeFacebookRequestReceived(callback_address, fRequestType, requestID, message, senderID, senderName, receiverID, fResultString, "Success");
							}
                            else if (EziSocialManager.mEnableDebugLogs) {
                            	Log.e("EziSocialManager", "Callback address for request recieve is null");
                            }
            			}
        			});                    	                    		                    
                }
        	}
        	catch(Exception e)
        	{
        		final String errorMessage = e.toString();
        		e.printStackTrace();
        		EziSocialManager.mGLSurfaceView.queueEvent(new Runnable()
        		{
        			@Override
        			public void run() 
        			{
        				if(callback_address != 0)
						{
							EziSocialManager.nativeFacebookRequestReceived(callback_address, 700, "", "", "", "", "", "", errorMessage);
						}
        			}
        		});
        	}
        	finally {
        		// Runs on the callback thread right after the event is queued, not after the
        		// native call has completed.
        		EziSocialManager.deleteRequest(requestID);
        	}
        }
    });
   // Runs asynchronously; run() returns before the response arrives.
   dataFetchRequest.executeAsync();
	}
}
