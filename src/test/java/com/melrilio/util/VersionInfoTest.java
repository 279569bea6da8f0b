/*
 * Checks how UrlInfoMgr.Get picks a URL from files served by the StandInServer CDN, given a game
 * version, a version type and a game type. The version type picks a domain and the game type a
 * field; anything not found gives empty or null.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrilio.standin.StandInServer;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VersionInfoTest {

	/**
	 * start keeps one server for the JVM but reloads its data, then the app is started fresh for
	 * each test.
	 */
	@Before
	public void startWithCdn() throws Exception {
		StandInServer.start();
		Host.start();
	}

	@Test
	public void eachVersionTypeReadsItsDomainAndEachGameTypeItsField() {
		assertEquals("https://qa-berry.cdn.example/se/", UrlInfoMgr.Get("1.0.3", "QA", "berry"));
		assertEquals("https://qa-qa.cdn.example/se/", UrlInfoMgr.Get("1.0.3", "Develop", "qa"));
		assertEquals("https://live-aws.cdn.example/se/", UrlInfoMgr.Get("1.0.3", "Live", "aws"));
		assertEquals("", UrlInfoMgr.Get("1.0.3", "Live", "gcp"));
	}

	@Test
	public void unknownVersionTypeOrMissingVersionGivesEmpty() {
		assertEquals("", UrlInfoMgr.Get("1.0.3", "Staging", "berry"));
		assertEquals("", UrlInfoMgr.Get("9.9.9", "Live", "berry"));
	}

	@Test
	public void fileWithoutAKeyGivesTheFieldsReadBeforeIt() {
		assertEquals("https://live-berry.cdn.example/se-old/", UrlInfoMgr.Get("1.0.2", "Live", "berry"));
		// In the 1.0.2 file, which lacks a key, the "aws" field gives null rather than the empty
		// string a missing "gcp" gives for 1.0.3, so callers must handle both.
		assertNull(UrlInfoMgr.Get("1.0.2", "Live", "aws"));
	}
}
