/*
 * Loads an image file off the UI thread and hands the result to ImageManager for display in a
 * given ImageView. The first execute() argument is the file path. doInBackground copies the raw
 * params into a String array and calls loadBitmap, and onPostExecute passes the resulting Bitmap
 * to showBitmap on the UI thread. The ImageType given to the constructor picks the decode route:
 * either a generated thumbnail or a downsampled, orientation-corrected overview.
 */
package com.eldanor.lockscreenobserver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.eldanor.lockscreenobserver.R;

import java.util.Arrays;

public class BitmapLoaderTask extends AsyncTask {

	Context context;
	ImageView imageView;
	ImageType imageType;

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// Arrays.copyOf with String[].class throws ArrayStoreException if any argument is not a
		// String, so callers must pass only paths.
		return loadBitmap(Arrays.copyOf(params, params.length, String[].class));
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap) result);
	}

	public BitmapLoaderTask(Context context, ImageView imageView, ImageType imageType) {
		this.context = context;
		this.imageView = imageView;
		this.imageType = imageType;
	}

	protected Bitmap loadBitmap(String... params) {
		Bitmap bitmap = null;
		if (params == null || params.length == 0)
			return null;
		try {
			// A missing source file also removes its thumbnail and yields null, which showBitmap
			// still forwards to showPicture.
			if (!ImageManager.getInstance().fileExists(params[0])) {
				ImageManager.getInstance().deleteThumbnail(params[0], context);
				return null;
			}
			// Only THUMBNAIL and OVERVIEW decode anything here; every other type leaves the result
			// null.
			if (imageType == ImageType.THUMBNAIL) {
				bitmap = BitmapFactory.decodeFile(ImageManager.getInstance()
						.createThumbnail(params[0], context));
			} else if (imageType == ImageType.OVERVIEW) {
				BitmapFactory.Options bm = new BitmapFactory.Options();

				// Get image size
				bm.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(params[0], bm);

				// determine optimal sample size for jpg decoder
				int sampleWidth = bm.outWidth;
				int sampleHeight = bm.outHeight;
				int maxWidth = (int) context.getResources().getDimension(
						R.dimen.overview_pic_width);
				// only scale with factor of 2
				int downSize = Math.max(sampleWidth / maxWidth, sampleHeight / maxWidth);
				// Example: a 3264x2448 image with a 400 px overview width gives max(8, 6) = 8,
				// which is already even. 1200x900 gives 3, which is bumped to 4. An image narrower
				// than the width gives 0, which the decoder treats as 1.
				if (downSize % 2 != 0)
					downSize++;

				bm.inJustDecodeBounds = false;
				bm.inSampleSize = downSize;
				bm.inPurgeable = true;
				bitmap = BitmapFactory.decodeFile(params[0], bm);

				bitmap = ImageManager.getInstance().fixOrientation(bitmap, params[0], context);
			}
		} catch (Exception e) {
			Log.w(this.getClass().getSimpleName(), "doInBackground: " + e.getLocalizedMessage(), e);
			// On any failure, the thumbnail route is tried as a fallback, whatever the ImageType.
			try {
				bitmap = BitmapFactory.decodeFile(ImageManager.getInstance().createThumbnail(
						params[0], context));
			} catch (Exception ex) {
				Log.w(this.getClass().getSimpleName(),
						"doInBackground 2: " + ex.getLocalizedMessage(), ex);
			}
		}
		return bitmap;
	}

	protected void showBitmap(Bitmap result) {
		// A cancelled task shows nothing and leaves the view as it was.
		if (isCancelled()) {
			return;
		}
		ImageManager.getInstance().showPicture(imageView, result, context, false);
	}

	public enum ImageType {
		THUMBNAIL, OVERVIEW, SHARED_IMAGE, MAIL_IMAGE, ORIGINAL_IMAGE, NOTIFICATION;
	}
}
