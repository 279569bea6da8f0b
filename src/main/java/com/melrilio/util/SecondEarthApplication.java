package com.melrilio.util;

import android.app.Application;

import com.github.nativehandler.NativeCrashHandler;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Reports are sent by HTTP as JSON with basic-auth credentials, when ACRA is initialised.
 */
@ReportsCrashes(formKey="",
		formUri = "http://203.0.113.10:5984/acra-se_qa/_design/acra-storage/_update/report",
formUriBasicAuthLogin="YOUR_REPORT_LOGIN",
formUriBasicAuthPassword="YOUR_REPORT_PASSWORD",
reportType = org.acra.sender.HttpSender.Type.JSON)

public class SecondEarthApplication extends Application
{

	static
	{
		// Runs once when the class is loaded, before onCreate, so the native library is in place
		// for the rest of the app.
		System.loadLibrary("se");
	}

	static boolean useCrashReport = false; // 테스트시가 아닌 이상 false로 놔두
											// 세요.

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Crash reporting and native crash handling are both turned on only when the static flag
		// is true.
		if (useCrashReport)
		{
			ACRA.init(this);
			final NativeCrashHandler crashHandler = new NativeCrashHandler();
			crashHandler.registerForNativeCrash(this);
		}
	}

}
