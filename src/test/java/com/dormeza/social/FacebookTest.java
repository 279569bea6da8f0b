/*
 * Drives each EziSocialManager entry point against StandInServer and compares the string
 * Host.await returns for each native callback. That string holds the kind, the callback handle,
 * the response code and the payload. Every test starts the server and the activity, then signs in
 * with Host.TOKEN and the email and user_friends permissions. Tasks therefore run without asking
 * for permission unless a test signs in again with fewer.
 */
package com.dormeza.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.Settings;
import com.melrilio.se.SecondEarth;
import com.melrilio.standin.StandInServer;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;
import com.melrilio.testing.NativeShadows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class FacebookTest {

	/**
	 * Profile fields are semicolon-separated name;value pairs, in the order the user details
	 * callback returns them. The email pair is appended only when requested.
	 */
	static final String PROFILE = "picURL;https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpa1/t1.0-1/c0.0.100.100/p100x100/mina_n.jpg;"
			+ "location;Seoul, Korea;hometown;Busan, Korea;gender;female;firstname;Mina;lastname;Park;birthday;04/17/1990;id;900;name;Mina Park;";

	StandInServer server;
	SecondEarth activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		activity = Host.start();
		Host.signIn(Host.TOKEN, "email", "user_friends");
	}

	@Test
	public void profileWithAndWithoutEmailAndOnGraphError() throws Exception {
		EziSocialManager.getUserDetails(false, 7);
		assertEquals("user:7|101|" + PROFILE, Host.await("user"));
		EziSocialManager.getUserDetails(true, 8);
		assertEquals("user:8|101|" + PROFILE + "email;mina@example.com;", Host.await("user"));

		Host.signIn("wrong-token", "email", "user_friends");
		EziSocialManager.getUserDetails(false, 9);
		assertEquals("user:9|102|Unable to fetch data!", Host.await("user"));
	}

	@Test
	public void emailWithoutPermissionIsRequestedFirst() throws Exception {
		Host.signIn(Host.TOKEN, "public_profile");
		EziSocialManager.getUserDetails(true, 10);
		// With only public_profile, asking for the email starts a permission request with
		// REAUTH_ACTIVITY_CODE and keeps handle 10 in mUserDetailCallback for onActivityResult.
		assertEquals(EziSocialManager.REAUTH_ACTIVITY_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(10, EziSocialManager.mUserDetailCallback);
	}

	@Test
	public void friendsOfEachSearchType() throws Exception {
		// The arguments are search type, start index, limit and handle. Type 0 with zero start and
		// limit returns all five friends in the order shown, and only type 2 entries carry a
		// picURL.
		EziSocialManager.getFriends(0, 0, 0, 1);
		assertEquals("friends:1|651|name;Alice;id;901;installed;1;name;Bob;id;902;installed;0;name;Carol;id;903;installed;1;"
				+ "name;Dave;id;904;installed;1;name;Erin;id;905;installed;1;", Host.await("friends"));
		EziSocialManager.getFriends(1, 1, 3, 2);
		assertEquals("friends:2|651|name;Carol;id;903;installed;1;name;Dave;id;904;installed;1;", Host.await("friends"));
		EziSocialManager.getFriends(2, 0, 0, 3);
		assertEquals("friends:3|651|picURL;https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpa1/t1.0-1/c0.0.100.100/p100x100/frank_q.jpg;"
				+ "name;Frank;id;AVk1;installed;0;picURL;https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpa1/t1.0-1/c0.0.100.100/p100x100/grace_q.jpg;"
				+ "name;Grace;id;AVk2;installed;0;", Host.await("friends"));
		EziSocialManager.getFriends(3, 0, 0, 4);
		assertEquals("friends:4|651|name;Alice;id;901;installed;1;name;Dave;id;904;installed;1;", Host.await("friends"));
	}

	@Test
	public void withoutASessionTheTasksCallNoNative() throws Exception {
		// The first pair runs with a closed session and the second with none. Idling the main
		// looper runs the queued tasks, so any native call they made would be recorded.
		Session.getActiveSession().closeAndClearTokenInformation();
		NativeShadows.calls.clear();
		EziSocialManager.getUserDetails(true, 18);
		EziSocialManager.getFriends(1, 0, 0, 19);
		Session.setActiveSession(null);
		EziSocialManager.getUserDetails(true, 18);
		EziSocialManager.getFriends(1, 0, 0, 19);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", NativeShadows.calls.toString());
	}

	@Test
	public void friendsErrors() throws Exception {
		Host.signIn("wrong-token", "user_friends");
		EziSocialManager.getFriends(0, 0, 0, 5);
		assertEquals("friends:5|653|", Host.await("friends"));
		Host.signIn(Host.TOKEN, "user_friends");
		// With a valid token but a domain that can't be reached, the search ends in code 100
		// instead of 653.
		Settings.setFacebookDomain("unreachable.localhost");
		EziSocialManager.getFriends(0, 0, 0, 6);
		assertEquals("friends:6|100|", Host.await("friends"));
	}

	@Test
	public void friendsWithoutPermissionAskAndEndIn650WhenRefused() throws Exception {
		Host.signIn(Host.TOKEN, "email");
		EziSocialManager.getFriends(0, 0, 0, 11);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EziSocialManager.REAUTH_FRIEND_PERMISSION_CODE, request.requestCode);
		// Delivering a cancelled result goes through SecondEarth.onActivityResult to
		// EziSocialManager, which reruns the search because user_friends is still missing. The
		// rerun ends in 650.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("friends:11|650|", Host.await("friends"));
	}

	@Test
	public void incomingRequests() throws Exception {
		EziSocialManager.getIncomingRequests(12);
		assertEquals("incoming:12|703|1001,1002,1003", Host.await("incoming"));
	}

	@Test
	public void eachRequestIsReadThenDeletedUntilNoneIsLeft() throws Exception {
		EziSocialManager.getRequestData("1001", 14);
		// The fields after the code are request ID, message, sender ID, sender name, receiver ID
		// and data. Asking again for 1001 after it has been read gives 700 and empty fields.
		assertEquals("request:14|705|1001|Here is a gift|901|Alice|900|item;gold;", Host.await("request"));
		EziSocialManager.getRequestData("1002", 15);
		assertEquals("request:15|706|1002|Help me|903|Carol|900|", Host.await("request"));
		EziSocialManager.getRequestData("1003", 16);
		assertEquals("request:16|707|1003|Come play|904|Dave|900|stage;7;", Host.await("request"));
		EziSocialManager.getRequestData("1001", 17);
		assertEquals("request:17|700||||||", Host.await("request"));
		// Deletes run through executeAsync, so the loop polls up to 100 times, 20 ms apart, idling
		// the main looper until the server holds no requests. After that, incoming requests end in
		// 704 with none listed.
		for (int i = 0; i < 100 && server.requests().length() > 0; i++) {
			Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals(0, server.requests().length());
		EziSocialManager.getIncomingRequests(13);
		assertEquals("incoming:13|704|", Host.await("incoming"));
	}
}
