/*
 * Fetches the user's pending app requests from the Graph path me/apprequests and reports their IDs
 * to native code through nativeIncomingRequestCallback. The session comes from the caller, and
 * nothing is sent or reported unless it is open. The callback target is read from
 * EziSocialManager.mIncomingCallback when the GL-thread event runs. Errors are reported as 100 or
 * 702. Otherwise the IDs are joined with commas and reported with 703, or 704 when no ID was
 * collected.
 */
package com.dormeza.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IncomingRequestsTask implements Runnable {

	/**
	 * Supplied by the caller rather than looked up, so it reflects whatever session was current
	 * when the task was built.
	 */
	private final Session session;
	
	IncomingRequestsTask(Session facebookSession) {
		session = facebookSession;
	}
	
	@Override
	public void run() {
		
		if (session != null && session.isOpened()) {
			String graphPath = "me/apprequests";	            
            Request incomingRequest = Request.newGraphPathRequest(session, graphPath, new Request.Callback() {

            	@Override
                public void onCompleted(Response response) {
					
            		FacebookRequestError error = response.getError();
            		if (error != null){
            			
                		EziSocialManager.LogE("Got error " + error.getErrorMessage());
                		int errorCode = 702;
                		String errorString = error.toString();
                		final int errorCodeFinal;
                		final String errorStringFinal;
                		// A status code of -1 is reported as 100 with a fixed connection message;
                		// other errors become 702 with the error's toString().
                		if(error.getRequestStatusCode() == -1)
                		{
                			errorCode = 100;
                			errorString = "incoming requests: Internet connection error";
                		}
                		errorCodeFinal = errorCode;
                		errorStringFinal = errorString;
                    	EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
            			{
                			@Override
                			public void run()
                			{
                				// Argument order is callback, code, IDs, message, so the error
                				// text goes last and the IDs are empty.
                				EziSocialManager.nativeIncomingRequestCallback(EziSocialManager.mIncomingCallback, errorCodeFinal, "", errorStringFinal);
                			}
            			});
            		}
            		
            		else {
                    	GraphObject object = response.getGraphObject();
                    	if (object != null) {
                    		
							JSONArray resultArray = (JSONArray)object.getProperty("data");						    
							EziSocialManager.LogD("Incoming Request IDs Array = " + resultArray);
							
							int totalResults = resultArray.length();
					    	String resultString = "";

			        		// Each entry has its own try, so an entry that fails to parse is
			        		// skipped and the loop continues with the rest.
			        		for(int i = 0; i < totalResults; i++) {
			        			
			        			try {
			        				
			        				JSONObject innerGraphObject = resultArray.getJSONObject(i);
			        				String requestIDs = innerGraphObject.getString("id");
			        				Log.e("EziSocialManager", "Request IDs = " + requestIDs);
									if(requestIDs != null && !requestIDs.equals("")) {
										
										// The comma goes only between collected IDs, never first
										// or last.
										if(resultString.length() > 0) {
											resultString = resultString + ",";
										}
										// Only the part before the first underscore is kept, so
										// "123_456" yields "123"; an ID without an underscore is
										// kept whole.
										String[] requestIDAndAppID = requestIDs.split("_");
										resultString = resultString + requestIDAndAppID[0];
									}
			        			 } catch (JSONException e) {
			        				 e.printStackTrace();
			        			 }			        			 			        			
			        		}
			        		
			        		final String requestIDsString = resultString;			        		
			        		final int responseCode;
			        		final String messageString;
			        		// The choice between 703 and 704 depends on whether any ID was
			        		// collected, not on the array length. A page of entries that all fail
			        		// to parse therefore reports 704.
			        		if(resultString.length() > 0) {
			        			responseCode = 703;
			        			messageString = "Success!";
			        		}
			        		else {
			        			responseCode = 704;
			        			messageString = "No, new incoming request.";
			        		}
			        		
			        		//Telling the client that processing is completed
			        		EziSocialManager.mGLSurfaceView.queueEvent(new Runnable()
			        		{
			        			@Override
			        			public void run()
			        			{
			        				
			        			
			        				//Response code, request IDs and message
			        				EziSocialManager.nativeIncomingRequestCallback(EziSocialManager.mIncomingCallback, responseCode, requestIDsString, messageString);
			        			}
			        		});
			        	}
                	}
                }
			});
            Request.executeBatchAsync(incomingRequest);
		}
	}
}
