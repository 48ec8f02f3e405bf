/*
 * Keeps a home-screen widget showing the most recent login event and the number of new pictures.
 * The provider callbacks and the static refresh all start UpdateService, which does the work off
 * the main thread. The service loads the last row from LoginEventDao, reads the count from
 * AppPreferences, and builds the photo, status, date and count text. It then makes both the image
 * and the background open the app and replaces the views of every instance of this provider.
 */
package com.eldanor.lockscreenobserver.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.RemoteViews;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.ImageManager;

/**
 * Provides widget for most recent login event.
 */
public class WidgetProviderWithPhoto extends BaseWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// If the system refuses the background service start, IllegalStateException is logged and
		// the widget stays as it was.
		try {
			final Intent update = new Intent(context, UpdateService.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithPhoto.class.getSimpleName(), "failed to update widget", e);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		try {
			final Intent update = new Intent(context, UpdateService.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithPhoto.class.getSimpleName(), "failed to update widget", e);
		}
	}	

	public static void refresh(Context context) {
		try {
			final Intent update = new Intent(context, UpdateService.class);
			context.startService(update);
		} catch (IllegalStateException e) {
			Log.e(WidgetProviderWithPhoto.class.getSimpleName(), "failed to update widget", e);
		}
	}	
	
	public static class UpdateService extends IntentService {
		public UpdateService() {
			super(UpdateService.class.getSimpleName());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			final RemoteViews views = buildPhotoViews(this);
			final PendingIntent openAppIntent = createOpenAppIntent(this);
			// Both the photo and the background get the same intent, so a tap anywhere on the
			// widget opens the app.
			views.setOnClickPendingIntent(R.id.imageViewWidget, openAppIntent);
			views.setOnClickPendingIntent(R.id.widgetBackground, openAppIntent);
			final ComponentName thisWidget = new ComponentName(this, WidgetProviderWithPhoto.class);
			final AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, views);

		}

		/**
		 * Build complete RemoteViews to update app widgets.
		 */
		public RemoteViews buildPhotoViews(Context context) {

			final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_with_photo);

			int newPics = AppPreferences.getInstance().getNewPics(context);
			final LoginEvent lastLogin = loadLastLogin(this);
			
			final String newPicText;
			final Spanned textColored;
			// With 0 the plain "none" text is used. With 1 the singular string is used. With 5 the
			// text becomes "5 " followed by the plural string. Any non-zero count is then wrapped
			// in bold coloured HTML.
			if(newPics == 0) {
				newPicText = getText(R.string.widget_new_pic_none).toString();
				textColored = Html.fromHtml(newPicText);
			} else {
				if(newPics == 1)
					newPicText = getText(R.string.widget_new_pic_one).toString();
				else
			    	newPicText = String.valueOf(newPics) + " " + getText(R.string.widget_new_pic_more) ;    // .. if more
				
			    // fixed HTML colour (#008F05)
			    textColored = Html.fromHtml("<b>" + "<font color=\"#008F05\">" + newPicText + "</font>" + "</b>");
			}
			
			// A null event means there are no rows or the load failed; the widget then shows the
			// placeholder icon, the not-available text and an empty date.
			if(lastLogin == null) { // there are NO events received yet
				updateViews.setImageViewResource(R.id.imageViewWidget, ImageManager.getPlaceholderIcon(true));
				updateViews.setTextViewText(R.id.txtLoginCount, getText(R.string.overview_lastpic_not_available));
				updateViews.setTextViewText(R.id.txtLoginDate, "");
				updateViews.setTextViewText(R.id.txtTotal, textColored);
			} else {

				// A thumbnail is created and decoded only when the picture file still exists;
				// otherwise the same placeholder as the no-event case is shown.
				if (ImageManager.getInstance().fileExists(lastLogin.getPicPath())) {
					String thumbPath = ImageManager.getInstance().createThumbnail(lastLogin.getPicPath(), context);
					Bitmap bitMap = BitmapFactory.decodeFile(thumbPath);
					updateViews.setImageViewBitmap(R.id.imageViewWidget, bitMap);
				} else {
					updateViews.setImageViewResource(R.id.imageViewWidget, ImageManager.getPlaceholderIcon(true));
				}

				final String loginBodyText;
				// Only a failed value of "0", matched case-insensitively, counts as a successful
				// login; null or any other value is shown as failed.
				if (lastLogin.getFailed() != null && lastLogin.getFailed().equalsIgnoreCase("0"))
					loginBodyText = context.getString(R.string.widget_login_successful);
				else 
					loginBodyText = context.getString(R.string.widget_login_failed);
				
				// The date and time are joined with ", " into a single line.
				final String loginDateText = lastLogin.getDateText() + ", " + lastLogin.getTime();
				
				updateViews.setTextViewText(R.id.txtLoginCount, loginBodyText);
				updateViews.setTextViewText(R.id.txtLoginDate, loginDateText);
				updateViews.setTextViewText(R.id.txtTotal, textColored);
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
		
		/**
		 * Returns the last row of queryAll as the latest event, or null when there are no rows or
		 * any step throws.
		 */
		private LoginEvent loadLastLogin(Context context) {
			
			LoginEventDao loginEventDao = null;
			LoginEvent lastEvent = null;

			Cursor cursor = null;
			try {
				loginEventDao = new LoginEventDao(context);
				loginEventDao.openReadable();
				cursor = loginEventDao.queryAll();
	
				// moveToLast is false on an empty cursor, so lastEvent stays null.
				if(cursor.moveToLast()) {
					lastEvent = new LoginEvent(cursor);	
				}
			} catch (Exception e) {
				// Every exception is logged as a warning and not rethrown, so a database problem
				// shows up only as the no-event layout.
				Log.w(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
			} finally {
				// The cursor and DAO are closed in finally whether or not the query succeeded, and
				// each is checked for null because construction may have failed before it was
				// assigned.
				if (cursor != null) {
					cursor.close();
				}
				if (loginEventDao != null) {
					loginEventDao.close();
				}
			}
			
			return lastEvent;
		}	
	}
	
}
