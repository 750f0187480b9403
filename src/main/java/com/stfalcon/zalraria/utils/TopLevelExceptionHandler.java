/*
 * Adds the local time, the internet flag and the location flag to the ACRA report, hands the
 * uncaught exception to ACRA's reporter, then starts the app's launch activity again.
 */
package com.stfalcon.zalraria.utils;

import android.content.Intent;

import com.stfalcon.zalraria.ZalraRiaApp;

import java.util.Calendar;

import org.acra.ACRA;

public class TopLevelExceptionHandler implements Thread.UncaughtExceptionHandler {
 
	public void uncaughtException(Thread thread, Throwable ex) {
		ACRA.getErrorReporter().putCustomData("local time",  Calendar.getInstance().getTime().toString());
		ACRA.getErrorReporter().putCustomData("internet", ZalraRiaApp.isInternetEnabled()+"");
		// getInstance creates the location listener if none exists yet and refreshes the location
		// each time.
		ACRA.getErrorReporter().putCustomData("gps", MyLocationListener.getInstance().canGetLocation()+"");
		
		ACRA.getErrorReporter().uncaughtException(thread, ex); //отсылаем данные
		Intent i = ZalraRiaApp.context.getPackageManager().getLaunchIntentForPackage(ZalraRiaApp.context.getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ZalraRiaApp.context.startActivity(i); //рестартуем приложение
    }
}
