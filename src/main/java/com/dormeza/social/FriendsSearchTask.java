/*
 * Runs a friend search against the Facebook Graph API and hands the result to native code on the
 * GL thread through nativeFBFriendsRequestComplete. run() takes one of three paths. If the session
 * is open, lacks user_friends and no permission callback is pending, it asks for read permissions,
 * stores the search type and callback in EziSocialManager's static fields and sends no query. If a
 * callback is already pending, it clears it and reports 650. Otherwise it sends one paged Graph
 * request, and the response callback filters entries by searchType and serializes the kept ones as
 * key;value; pairs.
 */
package com.dormeza.social;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.Settings;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FriendsSearchTask implements Runnable {

	/**
	 * Selects both the query and the filter. 0 keeps every entry, 1 keeps installed entries up to
	 * limit, 2 queries invitable friends and keeps entries without an installed key, and 3 keeps
	 * installed entries that list an Android device.
	 */
	private final int searchType;
	/**
	 * Opaque value that is passed back unchanged to the native completion call, or stored as the
	 * pending permission callback.
	 */
	private final long callback_address;
	/**
	 * Sent to the server as the page size, and also used as the cap on installed matches for types
	 * 1 and 3.
	 */
	private final int limit;
	/**
	 * Sent only as the server-side offset; the local loop always starts at index 0 of the returned
	 * page.
	 */
	private final int startIndex;
	
	FriendsSearchTask(int requestSearchType, long callback, int callbackLimit, int callbackStartIndex) {
		
		searchType = requestSearchType;
		callback_address = callback;
		limit = callbackLimit;
		startIndex = callbackStartIndex;
	}
	
	@Override
	public void run() {
		
		// May be null; every branch below checks for that before using the session.
		Session session = Session.getActiveSession();
		
		// Save the result if no permission popup is required
		boolean doIHavePermission = session != null && session.isPermissionGranted("user_friends");
		
		EziSocialManager.LogD("Friends Permission = " + doIHavePermission);

		// Requiring mFriendPermissionCallback == 0 keeps this to one outstanding permission
		// request. A null or closed session fails this test and falls through to the else chain.
		if(session != null && session.isOpened() && !doIHavePermission && EziSocialManager.mFriendPermissionCallback == 0) {
			
			// email is requested together with user_friends in the same dialog.
			final String[] PERMISSION_ARRAY_READ = new String[] {"email", "user_friends"};
			final List<String> PERMISSIONS_READ = Arrays.asList(PERMISSION_ARRAY_READ);
    		
			Session.NewPermissionsRequest newPermissionsRequest = new Session
	    				.NewPermissionsRequest(EziSocialManager.mActivity, PERMISSIONS_READ)
	    				.setDefaultAudience(SessionDefaultAudience.FRIENDS)
	    				.setRequestCode(EziSocialManager.REAUTH_FRIEND_PERMISSION_CODE);
			// The request is asynchronous, so this run only records the search type and callback
			// in shared static fields and sends no Graph request.
			session.requestNewReadPermissions(newPermissionsRequest);
			
			EziSocialManager.mFriendSearchType = searchType;
			
			EziSocialManager.mFriendPermissionCallback = callback_address;
			
			EziSocialManager.LogD("Friend permission requested. Callback address saved, returning back.");
		}
		
		else if(EziSocialManager.mFriendPermissionCallback != 0) {
			// Cleared before queuing, so the next run goes through the permission check again.
			// This branch reports 650 whenever a callback was pending, whether or not permission
			// has since been granted.
			EziSocialManager.mFriendPermissionCallback = 0;
			EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
			{
    			@Override
    			public void run()
    			{
    				// Runs later on the GL thread, with code 650 and an empty result string.
    				EziSocialManager.nativeFBFriendsRequestComplete(callback_address, 650, "User did not give friend list permission","");
    			}
			});
		}

		//We have permission, now lets process it
		else {
			
			if (session != null && session.isOpened()) {
				String graphPath = "me/friends";
				// Type 2 switches both the graph path and, at the bottom of this method, the API
				// version to v2.0.
				if(searchType == 2) {
					// Platform compatibility is turned off only for invitable friends and turned
					// back on when the request completes.
					Settings.setPlatformCompatibilityEnabled(false);
					graphPath = "me/invitable_friends";
				}
	            Bundle params = new Bundle();
	            // Only these fields are requested; name and id are read from every kept entry
	            // below.
	            params.putString("fields", "name,installed,devices,picture");
	            EziSocialManager.LogD("Limit = " + limit);
	            EziSocialManager.LogD("StartIndex = " + startIndex);
	            EziSocialManager.LogD("SearchType = " + searchType);
	            // limit and offset are sent to the server, so the page that comes back is already
	            // offset and the loop below counts from its start.
	            params.putString("limit", "" + limit);
	            params.putString("offset", "" + startIndex);	            
	            // onCompleted runs when the batch finishes, not on the thread that called run().
	            Request friendRequest = Request.newGraphPathRequest(session, graphPath, new Request.Callback() {
	
	                @SuppressWarnings("null")
					@Override
	                public void onCompleted(Response response) {
	                                	
	                	// Restores the setting turned off before sending. It is done first so that
	                	// the error path also restores it.
	                	if(searchType == 2) {
	                		Settings.setPlatformCompatibilityEnabled(true);
	                	}
	                	GraphObject object = response.getGraphObject();
	                    FacebookRequestError fbError = response.getError();
	                    EziSocialManager.LogD("GraphObject = " + object);
	                    
	                    // A request status code of -1 is reported as 100 with a fixed connection
	                    // message. Every other error is reported as 653 with the error's
	                    // toString().
	                    if(fbError != null) {
                			Log.e("EziSocialManager", "Got error " + fbError.getErrorMessage());
                    		int errorCode = 653;
                    		String errorString = fbError.toString();
                    		// Final copies are needed so the anonymous Runnable can capture the
                    		// chosen code and text.
                    		final int errorCodeFinal;
                    		final String errorStringFinal;
                    		if(fbError.getRequestStatusCode() == -1)
                    		{
                    			errorCode = 100;
                    			errorString = "getFriends: Internet connection error";
                    		}
                    		errorCodeFinal = errorCode;
                    		errorStringFinal = errorString;
                        	EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
                			{
                    			@Override
                    			public void run()
                    			{
                    				EziSocialManager.nativeFBFriendsRequestComplete(callback_address, errorCodeFinal, errorStringFinal, "");
                    			}
                			});
	                    }
	                    else {
		                    // Success (651) is still reported if the graph object or its data
		                    // array is missing, with an empty string. If parsing throws, whatever
		                    // was appended before the exception is sent.
		                    String resultString = "";
		                    if (object != null) {	  
		                    	JSONArray dataObject = (JSONArray)object.getProperty("data");  
		                    	try {
		                    		if (dataObject == null) {
		                    			Log.e("EziSocialManager", "Data Object is NULL");
		                            } else {
		                            	// Counts installed entries seen on this page, including
		                            	// ones that were not kept, so the cap applies in page
		                            	// order.
		                            	int installCounter = 0;
		                            	// Types 1 and 3 count installed friends within this page
		                            	// and keep those whose index falls below limit; with limit
		                            	// 0 the upper bound becomes the page length.
		                            	int maxInstallCount = limit;
		                            	if(limit == 0)
		                            	{
		                            		maxInstallCount = dataObject.length();
		                            	}
		                            	int i=0;
		                            	int totalCount = dataObject.length();
		                                while(i < totalCount) {
		                                	JSONObject jsonDataObject = dataObject.getJSONObject(i);
		                                	if(jsonDataObject != null) {
		                                		boolean toAdd = false;
		                                		int installedFound = 0;
		                                		// Only the presence of the installed key is tested,
		                                		// not its value.
		                                		if(jsonDataObject.has("installed"))
		                                		{
		                                			installedFound = 1;
		                                		}
		                                		switch(searchType)
		                                		{
		                                			case 0:
		                                				toAdd = true;
		                                				break;
		                                			case 1:
				                                		if(installedFound == 1)
				                                		{
				                                			// e.g. limit 3 keeps installed friends 0, 1 and 2 of
				                                			// this page.
				                                			if(installCounter < maxInstallCount )
					                                		{
				                                				toAdd = true;
					                                		}
				                                			installCounter ++;
				                                		}
				                                		break;
		                                			// Invitable-friends results are kept only when they
		                                			// carry no installed key.
		                                			case 2:
		                                				if(installedFound == 0)
		                                				{
		                                					toAdd = true;
		                                				}				                                				
		                                				break;
		                                			// Example: an installed entry under the cap with
		                                			// devices [{os:iOS},{os:android}] is kept, because
		                                			// the os comparison ignores case and any one
		                                			// matching device is enough.
		                                			case 3:
				                                		if(installedFound == 1)
				                                		{
				                                			if(installCounter < maxInstallCount )
					                                		{
				                                				if(jsonDataObject.has("devices"))
				                                				{
				                                					JSONArray devices = jsonDataObject.getJSONArray("devices");
					                                				EziSocialManager.LogD("Devices = " + devices.toString());
					                                				for(int d =0; d < devices.length(); d++)
				                                					{
				                                						JSONObject deviceObject = (JSONObject) devices.get(d);
				                                						if(deviceObject.has("os"))
				                                						{
				                                							if(deviceObject.getString("os").equalsIgnoreCase("Android"))
				                                							{
				                                								toAdd = true;
				                                							}
				                                						}
				                                					}
				                                				}
				                                				else
				                                				{
				                                					//Friends without device info are skipped without being counted
				                                					break;
				                                				}
					                                		}
				                                			// Also counts installed entries past the cap, so
				                                			// once the count reaches maxInstallCount no further
				                                			// installed entry is kept.
				                                			installCounter ++;
				                                		}
				                                		break;				                                			
		                                		}		                                		
		                                		// Each kept entry appends, for example,
		                                		// "name;Ann;id;42;installed;1;". Type 2 entries are
		                                		// prefixed with a picURL pair.
		                                		if(toAdd)
	                                			{
		                                			String picURL = "";
		                                			// For type 2 the picURL pair is always written, with
		                                			// an empty value when the entry has no picture.
		                                			if(searchType == 2)
			                                		{
				                                		if(jsonDataObject.has("picture"))
				                                		{
				                                			JSONObject picObj = jsonDataObject.getJSONObject("picture");
				                                    		JSONObject picDataObj = picObj.getJSONObject("data");
				                                    		picURL = picDataObj.getString("url");
				                                    		// Only the last path segment of the returned URL is
				                                    		// kept. It is appended to a fixed base plus
				                                    		// "p100x100/", so ".../x/abc_n.jpg" becomes base +
				                                    		// "p100x100/abc_n.jpg".
				                                    		String picStrings[] = picURL.split("/");
				                                    		picURL = "https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpa1/t1.0-1/c0.0.100.100/";
				                                    		picURL += "p" + "100x100" + "/";
				                                    		picURL += picStrings[picStrings.length-1];
				                                		}			                                		
				                                		resultString = resultString + "picURL;" + picURL + ";";
			                                		}		                                			
		                                			// getString throws if name or id is absent. The
		                                			// catch below then ends the loop, and the entries
		                                			// collected so far are still reported.
		                                			String name = jsonDataObject.getString("name");
		                                			String id = jsonDataObject.getString("id");
		                                			resultString = resultString + "name;" + name + ";";
		                                			resultString = resultString + "id;" + id + ";";
		                                			resultString = resultString + "installed;" + installedFound + ";";		                                				                                			
		                                		}
		                                	}
		                                	i++;
		                                }
		                            }
		                    	} catch (Exception e) {
		                    		e.printStackTrace();
		                    	}
		                    }
		                    final String returnString = resultString;
		                    EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
        	    			{
	                			@Override
	                			public void run()
	                			{
	                				EziSocialManager.nativeFBFriendsRequestComplete(callback_address, 651, "Friend Request - Success!", returnString);
	                			}
        	    			});
	                    }
	                }
	            });
	            // The parameters are attached after construction and before execution, so limit,
	            // offset and fields go out with the request.
	            friendRequest.setParameters(params);
	            // Invitable friends are requested on v2.0 and every other type on v1.0.
	            if(searchType == 2) {
	            	friendRequest.setVersion("v2.0");
	            }	            
	            else {
	            	friendRequest.setVersion("v1.0");
	            }
	            // The request runs asynchronously; run() returns immediately and the callback
	            // above delivers the result.
	            Request.executeBatchAsync(friendRequest);
			} else {
				// On this path the native callback is never invoked.
				EziSocialManager.LogE("Session is not active. Make sure session is active before calling this method.");	
			}
		}
	}
}
