/*
 * Checks DeviceMgr's device and account values against Robolectric's account, storage and package
 * shadows, with values kept under Cocos2dxHelper keys. Most tests start the app first; the
 * disk-space test does not, so that call must work without an activity. The unique-id and push-id
 * tests show that DeviceMgr reads its stored key on each call, so writing the key changes what it
 * returns.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(AppTestRunner.class)
public class DeviceTest {

	/**
	 * JUnit makes a new test instance for each test, so this field is read again for every test.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void uniqueIdIsMadeOnceAndThenReadFromKeyStorage() {
		Host.start();
		String id = DeviceMgr.getUniqueId();
		assertTrue(id, id.matches("[0-9A-F]{40}"));
		assertEquals(id, DeviceMgr.getUniqueId());
		Cocos2dxHelper.setStringForKey("UniqueId", "STORED");
		assertEquals("STORED", DeviceMgr.getUniqueId());
	}

	@Test
	public void accountIdIsTheHashOfTheFirstGoogleAccount() {
		Host.start();
		// With no accounts this gives an empty string, whereas sisIAPHelper.getUserAccountName
		// gives null in the same state.
		assertEquals("", DeviceMgr.getUserAccountID());
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("second@example.com", "com.google"));
		// The com.example account is skipped, and of the two com.google accounts the first one
		// added wins.
		assertEquals("player@example.com", DeviceMgr.getUserEmailAddress());
		assertEquals("98B685D39125766A07F431F97BFD5C734B56A6ED", DeviceMgr.getUserAccountID());
	}

	@Test
	public void diskFreeSpaceIsBlockSizeTimesAvailableBlocks() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 5000, 3000, 1000);
		// Uses the 1000 available blocks, not the 3000 free or 5000 total, so the expected value
		// is BLOCK_SIZE × 1000.
		assertEquals(ShadowStatFs.BLOCK_SIZE * 1000L, DeviceMgr.getCurrentDiskFreeSpace());
	}

	@Test
	public void pushIdIsRegisteredOnceStoredAndRenewedForANewAppVersion() throws Exception {
		Host.start();
		String id = DeviceMgr.getGCMId();
		assertTrue(id, id.startsWith("APA91") && id.length() > 40);
		assertEquals(id, Cocos2dxHelper.getStringForKey("registration_id", ""));
		assertEquals(id, DeviceMgr.getNewGCMId());

		Cocos2dxHelper.setStringForKey("registration_id", "STORED");
		assertEquals("STORED", DeviceMgr.getGCMId());
		assertEquals("STORED", sisIAPHelper.getGCMRegisterID());

		// Raising the installed versionCode to 2 makes the next getGCMId register again: the test
		// expects the first id back and getOldGCMId to give the value stored before.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Cocos2dxHelper.setStringForKey("AccountId", "98B685D39125766A07F431F97BFD5C734B56A6ED");
		assertEquals(id, DeviceMgr.getGCMId());
		assertEquals("STORED", DeviceMgr.getOldGCMId());

		DeviceMgr.setSenderId("");
		// An empty sender id gives an empty push id instead of a registration.
		assertEquals("", DeviceMgr.getGCMId());
		DeviceMgr.Finalization();
		assertTrue(ShadowLog.getLogsForTag("Second Earth").stream().anyMatch(log -> log.msg.equals("GCMThread Exit!")));
	}
}
