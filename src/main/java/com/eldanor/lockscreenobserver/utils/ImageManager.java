/*
 * Keeps the pictures of login events: it stores new JPEGs, makes cached thumbnails and rotated
 * copies for sharing, deletes a picture together with its thumbnail and database row, and sends
 * analytics hits. savePicture returns the absolute path that callers keep. The thumbnail methods
 * map that path to a file of the same name under the cache's thumbnails folder, so the file name
 * alone keys a thumbnail. Thumbnails take their rotation from the settings and shared copies take
 * it from the caller; both go through rotate and writeJpeg. The analytics methods build a
 * parameter map and pass it to send.
 */
package com.eldanor.lockscreenobserver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Pictures of login events (storing, thumbnails, sharing, deleting) and the analytics hits.
 */
public class ImageManager {

    /**
     * Created eagerly when the class loads; the class has no mutable fields, so this one instance
     * carries no state between calls.
     */
    private static final ImageManager instance = new ImageManager();
    /**
     * Target length in pixels of a thumbnail's shorter side; it only picks the decode sample size,
     * so thumbnails end up about this size or larger, not exactly this size.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private ImageManager() {
    }

    public static ImageManager getInstance() {
        return instance;
    }

    public static int getPlaceholderIcon(boolean small) {
        return small ? R.drawable.ic_placeholder_small : R.drawable.ic_placeholder;
    }

    /**
     * Null paths and directories both give false.
     */
    public boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Writes a new JPEG picture into the app's own picture folder, or the public Pictures folder
     * when that is enabled. Returns its path, or null when there is no data or it can't be written.
     */
    public String savePicture(byte[] jpeg, Context context) {
        if (jpeg == null)
            return null;
        // The settings flag is read on each save, so switching it only affects pictures saved
        // afterwards; older paths stay where they were written.
        File folder = AppPreferences.getInstance().isPublicStorageEnabled(context)
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LockscreenObserver")
                : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, and the picture
        // then goes to a folder in internal storage.
        if (folder == null)
            folder = new File(context.getFilesDir(), "pictures");
        // The millisecond timestamp makes the name, so later pictures sort after earlier ones by
        // file name.
        File file = new File(folder, "login_" + System.currentTimeMillis() + ".jpg");
        try {
            // The result of mkdirs is not checked; if the folder can't be made, opening the stream
            // throws and the method returns null.
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(jpeg);
            } finally {
                // Closing in finally releases the stream even when the write fails; the exception
                // still reaches the catch below.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), "savePicture: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    private File getThumbnailFile(String path, Context context) {
        // The cache folder can be cleared by the system, and createThumbnail then simply writes
        // the thumbnail again.
        return new File(new File(context.getCacheDir(), "thumbnails"), new File(path).getName());
    }

    /**
     * Writes a small, turned copy of the picture once and returns its path.
     */
    public String createThumbnail(String path, Context context) {
        File thumbnail = getThumbnailFile(path, context);
        // An existing thumbnail is returned without checking the picture, so deleteThumbnail has
        // to run whenever a picture is removed or replaced.
        if (thumbnail.isFile())
            return thumbnail.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, so the full image is never held in
        // memory just to measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A sample size is taken from the shorter side. For example, 1600x1200 gives 1200/200 = 6
        // (the decoder may round this down to a power of two), and 150x100 gives 0, which max
        // lifts to 1. An undecodable file leaves the sizes unusable, but the second decode then
        // returns null anyway.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        // A null bitmap from an unreadable file passes through fixOrientation and rotate unchanged
        // and ends in the null return below.
        Bitmap bitmap = fixOrientation(BitmapFactory.decodeFile(path, options), path, context);
        if (bitmap == null)
            return null;
        try {
            writeJpeg(bitmap, thumbnail);
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), "createThumbnail: " + e.getLocalizedMessage(), e);
            return null;
        }
        return thumbnail.getAbsolutePath();
    }

    public void deleteThumbnail(String path, Context context) {
        if (path != null)
            getThumbnailFile(path, context).delete();
    }

    /**
     * Turns the bitmap by the picture rotation of the settings.
     */
    public Bitmap fixOrientation(Bitmap bitmap, String path, Context context) {
        // The rotation is read from the settings on every call.
        return rotate(bitmap, AppPreferences.getInstance().getPictureRotation(context));
    }

    private Bitmap rotate(Bitmap bitmap, int degrees) {
        // Any multiple of 360, including 0 and -360, returns the same bitmap object. Other angles
        // give a new bitmap; at 90 degrees, 40x30 becomes 30x40.
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Passing true filters the pixels while rotating, which smooths angles that are not
        // multiples of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Shows the bitmap, or the placeholder when there is none.
     */
    public void showPicture(ImageView imageView, Bitmap bitmap, Context context, boolean small) {
        if (bitmap == null)
            imageView.setImageResource(getPlaceholderIcon(small));
        else
            imageView.setImageBitmap(bitmap);
    }

    /**
     * The folder for shared copies, on external storage: sharing asks for the storage permission,
     * and deleteSharedFiles finds it without a context.
     */
    private File getShareFolder() {
        return new File(Environment.getExternalStorageDirectory(), "LockscreenObserver/share");
    }

    /**
     * Writes a copy of the picture, turned by rotation degrees, into the share folder.
     */
    public File prepareForShare(int rotation, File file, Context context) throws IOException {
        // Decoded at full size, with no sampling, so the shared copy keeps the picture's
        // resolution.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            throw new IOException("can't decode " + file);
        // The copy keeps the picture's file name, so sharing the same picture again overwrites its
        // earlier copy.
        File shared = new File(getShareFolder(), file.getName());
        writeJpeg(rotate(bitmap, rotation), shared);
        return shared;
    }

    public void deleteSharedFiles() {
        // listFiles gives null when the folder doesn't exist yet, and then there is nothing to
        // delete.
        File[] files = getShareFolder().listFiles();
        if (files != null) {
            // Only entries directly in the folder are deleted; a subfolder that isn't empty stays.
            for (File file : files)
                file.delete();
        }
    }

    /**
     * Deletes the event's picture, its thumbnail and its row.
     */
    public void removePicture(LoginEvent event, Context context) {
        // Files are removed before the row, and delete results are ignored, so a picture already
        // missing on disk still lets its row be deleted.
        if (event.getPicPath() != null) {
            new File(event.getPicPath()).delete();
            deleteThumbnail(event.getPicPath(), context);
        }
        LoginEventDao dao = new LoginEventDao(context);
        try {
            // Closing in finally releases the database even when open or delete throws.
            dao.openWritable();
            dao.delete(event);
        } finally {
            dao.close();
        }
    }

    private void writeJpeg(Bitmap bitmap, File file) throws IOException {
        // Creates the thumbnails or share folder on first use.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The JPEG is written at quality 90 out of 100, whatever format the source had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    // Analytics: the hits go to GoogleAnalytics, which drops them while the user opted out.

    public void trackEvent(Context context, String category, String action) {
        Map<String, String> hit = new HashMap<>();
        // Event hit: the category and action go under their own parameter keys.
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        send(context, hit);
    }

    public void trackScreen(Context context, String screenName) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", screenName);
        send(context, hit);
    }

    public void trackAdClicked(Context context) {
        trackEvent(context, "Ad", "clicked");
    }

    public void trackAdCancelled(Context context) {
        trackEvent(context, "Ad", "cancelled");
    }

    public void trackRatingRequest(Context context, String action, String label) {
        // The action becomes the event category and the label becomes the event action.
        trackEvent(context, action, label);
    }

    public void reportException(Context context, Exception e) {
        Log.w(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        // String.valueOf gives the exception's class name followed by its message, which becomes
        // the exception description.
        hit.put("&exd", String.valueOf(e));
        send(context, hit);
    }

    private void send(Context context, Map<String, String> hit) {
        // With a null context nothing is sent. For each hit a new tracker is made, keyed by the
        // package name.
        if (context != null)
            GoogleAnalytics.getInstance(context).newTracker(context.getPackageName()).send(hit);
    }
}
