/*
 * Fetches the current user's profile from the Graph path me and sends it to native code as a
 * key;value; string through nativeFBUserDetailComplete. When email is wanted and the session lacks
 * email or user_friends, it starts a permission request, stores the callback in
 * mUserDetailCallback and returns without querying. Otherwise the response callback builds the
 * string field by field, each in its own try, so one failing field gives an empty value and the
 * rest continue. Errors are reported as 102 and results as 101. A null or closed session produces
 * no report.
 */
package com.dormeza.social;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class UserDetailsTask implements Runnable {

	/**
	 * Controls both the permission check before the query and whether an email pair is appended to
	 * the result.
	 */
	private final boolean getEmailIDAlso;
	/**
	 * Passed back unchanged to the native completion call, or stored as the pending user-detail
	 * callback.
	 */
	private final long callback_address;
	
	UserDetailsTask(boolean getEmailID, long callback) {
		
		getEmailIDAlso = getEmailID;
		callback_address = callback;
	}
	
	@Override
	public void run() {
		
		EziSocialManager.LogD("Requesting user details.");
				    	
    	final Session session = Session.getActiveSession();
    	
        //Checking for email id permission here
    	if(getEmailIDAlso && session != null && session.isOpened())
    	{
    		EziSocialManager.LogD("We need to fetch email also.");

    		final String[] PERMISSION_ARRAY_READ = new String[] {"email", "user_friends"};
    		final List<String> PERMISSIONS_READ = Arrays.asList(PERMISSION_ARRAY_READ);    		
    		EziSocialManager.LogD("Inside getUserDetails = " + session.isPermissionGranted("user_friends"));

    		// containsAll needs both permissions, so having only one of them still triggers the
    		// request.
    		if(!session.getPermissions().containsAll(PERMISSIONS_READ)) 
    		{
    			EziSocialManager.LogD("Email permission is not availble. We need to request one now.");
    			Session.NewPermissionsRequest newPermissionsRequest = new Session
    				    .NewPermissionsRequest(EziSocialManager.mActivity, PERMISSIONS_READ)
    				    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
    				    .setRequestCode(EziSocialManager.REAUTH_ACTIVITY_CODE);
    			// The permission request is asynchronous, so the query is not sent on this run.
    			session.requestNewReadPermissions(newPermissionsRequest);
    			
    			//Saving the callback address.
    			EziSocialManager.mUserDetailCallback = callback_address;
    			EziSocialManager.LogD("Email permission requested. Callback address saved, returning back.");
                // Returning here leaves the query unsent; the only trace of this call is the
                // stored callback.
                return;
    		}
    	}
		
		if (session != null && session.isOpened()) {
			final String graphPath = "me";
            Bundle params = new Bundle();
            // The fields list is the same whether or not email was asked for; only the email pair
            // is conditional.
            params.putString("fields", "email, birthday, name,first_name,last_name,location,gender,hometown,picture");
            Request userDetailsRequest = Request.newGraphPathRequest(session, graphPath, new Request.Callback() {

            	@Override
                public void onCompleted(Response response) {
                	
                	String userDetails = "";
                	//Result format: key;value;key;value;...
                	
            		FacebookRequestError error = response.getError();
            		if (error != null){
                		// The error's toString() is passed as the third argument and a fixed text
                		// as the fourth, with code 101 replaced by 102.
                		final String errorMessage = error.toString();
                		if(EziSocialManager.mEnableDebugLogs) {
                			Log.v("EziSocialManger", "Error = " + errorMessage);
                		}
            			EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
            			{
                			@Override
                			public void run()
                			{
                				EziSocialManager.nativeFBUserDetailComplete(callback_address, 102, errorMessage, "Unable to fetch data!");
                			}
            			});
                	}
                	else {
                    	GraphObject object = response.getGraphObject();
                    	// When the graph object is null, 101 is still reported, with an empty
                    	// string.
                    	if (object != null) {
                    		
                    		//Putting user's profile picture here.
                    		String size = "100x100";
                    		try {
                    			// Same rewrite as the friend search: only the last path segment of
                    			// the returned URL is kept and appended to a fixed base plus "p" +
                    			// size + "/".
                    			JSONObject picObj = (JSONObject) object.getProperty("picture");
                        		JSONObject picDataObj = picObj.getJSONObject("data");
                        		String picURL = picDataObj.getString("url");
                        		String picStrings[] = picURL.split("/");
                        		picURL = "https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpa1/t1.0-1/c0.0.100.100/";
                        		picURL += "p" + size + "/";
                        		picURL += picStrings[picStrings.length-1];
                        		userDetails = userDetails + "picURL;" + picURL + ";";
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "picURL;" + ";";
                    		}
                    			                    		
                    		//Location
                    		try {
                    			// Any exception, such as a missing location or one without a name,
                    			// writes "location;;" instead of aborting.
                    			JSONObject location = (JSONObject) object.getProperty("location");
                        		String locationName = location.getString("name");
                        		userDetails = userDetails + "location;" + locationName + ";"; 
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "location;" + ";"; 
                    		}

                    		//HomeTown
                    		try {
                    			JSONObject homeTown = (JSONObject) object.getProperty("hometown");
                        		String hometownName = homeTown.getString("name");
                        		userDetails = userDetails + "hometown;" + hometownName + ";"; 
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "hometown;" + ";"; 
                    		}
                    		
                    		//Gender, First Name, Last Name and Bithday
                    		try {
                    			// Pairs are always written in this fixed order: picURL, location,
                    			// hometown, gender, firstname, lastname, birthday, id, name, then
                    			// email when requested.
                    			String gender = (String) object.getProperty("gender");	
                            	userDetails = userDetails + "gender;" + gender + ";"; 
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "gender;" + ";"; 
                    		}
                    		try {
                    			String firstName = (String) object.getProperty("first_name");
                            	userDetails = userDetails + "firstname;" + firstName + ";"; 
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "firstname;" + ";"; 
                    		}
                    		try {
                    			String lastName = (String) object.getProperty("last_name");
                            	userDetails = userDetails + "lastname;" + lastName + ";";
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "lastname;" + ";";
                    		}
                    		try {
                    			String birthday = (String) object.getProperty("birthday");
                            	userDetails = userDetails + "birthday;" + birthday + ";";
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "birthday;" + ";";
                    		}
                    		
                        	//FaceBook ID
                    		try {
                    			String faceBookID = (String) object.getProperty("id");
                            	userDetails = userDetails + "id;" + faceBookID + ";"; 
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "id;" + ";"; 
                    		}
                    		
                        	//Name
                    		try {
                    			String fullName = (String) object.getProperty("name");
                            	userDetails = userDetails + "name;" + fullName + ";";
                    		}
                    		catch(Exception e) {
                    			e.printStackTrace();
                    			userDetails = userDetails + "name;" + ";";
                    		}

                        	//Email
                    		if(getEmailIDAlso)
                    		{
                        		try {
                        			String email = (String) object.getProperty("email");
                                	userDetails = userDetails + "email;" + email + ";"; 
                        		}
                        		catch(Exception e) {
                        			e.printStackTrace();
                        			userDetails = userDetails + "email;" + ";"; 
                        		}
                    		}
                		}
                		final String returnString = userDetails;
                    	// Delivery happens on the GL thread with code 101 and the assembled
                    	// string.
                    	EziSocialManager.mGLSurfaceView.queueEvent(new Runnable() 
	            			{
	                			@Override
	                			public void run()
	                			{
	                				EziSocialManager.nativeFBUserDetailComplete(callback_address, 101, "Got data", returnString);
	                			}
	            			});
                	}
                }
            });
            // The parameters must be set before executeAsync so that the fields list is sent.
            userDetailsRequest.setParameters(params);
            // Runs asynchronously; the result arrives later through onCompleted above.
            userDetailsRequest.executeAsync();
		}		
	}
}
