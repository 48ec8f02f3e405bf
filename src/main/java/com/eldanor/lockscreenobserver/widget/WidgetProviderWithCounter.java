/*
 * Keeps a home-screen widget showing how many new pictures exist. onUpdate, onEnabled and the
 * static refresh each start UpdateService2. The service reads the count from AppPreferences,
 * builds the RemoteViews, makes the icon open the app, and pushes the result to every instance of
 * this provider. All widget work runs in the service rather than in the broadcast callbacks.
 */
package com.eldanor.lockscreenobserver.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.utils.AppPreferences;

/**
 * Provides widget showing the number of new pictures.
 */
public class WidgetProviderWithCounter extends BaseWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// startService can throw IllegalStateException when the system does not allow a background
		// service start; the failure is only logged and the widget keeps its previous views.
		try {
			final Intent update = new Intent(context, UpdateService2.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithCounter.class.getSimpleName(), "failed to update widget", e);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		try {
			final Intent update = new Intent(context, UpdateService2.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithCounter.class.getSimpleName(), "failed to update widget", e);
		}
	}	

	/**
	 * Lets other code redraw the counter widget after the new-picture count changes, without
	 * waiting for the next system update broadcast.
	 */
	public static void refresh(Context context) {
		try {
			final Intent update = new Intent(context, UpdateService2.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithCounter.class.getSimpleName(), "failed to update widget", e);
		}
	}	
	
	public static class UpdateService2 extends IntentService {
		public UpdateService2() {
			super(UpdateService2.class.getSimpleName());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			// Runs on the IntentService worker thread, so reading preferences here does not block
			// the caller.
			final RemoteViews views = buildCounterViews(this);

			views.setOnClickPendingIntent(R.id.widgetCounterIcLauncher, createOpenAppIntent(this));
			
			// Updating by ComponentName rather than by widget IDs replaces the views of every
			// placed instance of this provider at once.
			final ComponentName thisWidget = new ComponentName(this, WidgetProviderWithCounter.class);
			final AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, views);

		}

		/**
		 * Build complete RemoteViews to update app widgets.
		 */
		public RemoteViews buildCounterViews(Context context) {

			final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_with_counter);

			int newPics = AppPreferences.getInstance().getNewPics(context);
			
			// A count of 0 hides the number with INVISIBLE, which keeps its layout space; a count
			// of 3 shows "3" and sets VISIBLE explicitly instead of relying on the layout default.
			if(newPics == 0)
				updateViews.setViewVisibility(R.id.widgetCounterNumberTextView, View.INVISIBLE);
			else {
				updateViews.setTextViewText(R.id.widgetCounterNumberTextView, String.valueOf(newPics));
				updateViews.setViewVisibility(R.id.widgetCounterNumberTextView, View.VISIBLE);
			}
			
			return updateViews;
		}	

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
	
}
