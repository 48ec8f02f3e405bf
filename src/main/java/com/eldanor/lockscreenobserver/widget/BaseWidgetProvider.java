/*
 * Base class for the app's widget providers that supplies the click intent opening MainActivity;
 * request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent.
 */
package com.eldanor.lockscreenobserver.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.eldanor.lockscreenobserver.MainActivity;

public class BaseWidgetProvider extends AppWidgetProvider {

	public static PendingIntent createOpenAppIntent(Context context) {
		return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
