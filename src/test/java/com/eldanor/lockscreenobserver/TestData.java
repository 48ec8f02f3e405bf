package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Rows and JPEG files for the tests, and a wait for the app's background tasks. */
public class TestData {

    /** Writes a real JPEG file and stores an event for it; returns the row id. */
    public static long addEvent(Context context, int attempts, long created, String address) throws IOException {
        File file = new File(context.getFilesDir(), "pic_" + created + "_" + attempts + ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return LoginEventDao.insertInDb(file.getAbsolutePath(), null, address, attempts, created, context);
    }

    /** All stored events, oldest first. */
    public static List<LoginEvent> readAll(Context context) {
        List<LoginEvent> events = new ArrayList<>();
        LoginEventDao dao = new LoginEventDao(context);
        dao.openReadable();
        Cursor cursor = dao.queryAll();
        while (cursor.moveToNext())
            events.add(new LoginEvent(cursor));
        cursor.close();
        dao.close();
        return events;
    }

    /**
     * Robolectric keeps the app's classes between tests: clears the process-wide state that a
     * new process would start without.
     */
    public static void resetStatics() throws Exception {
        GalleryFragment.items.clear();
        ImageListFragment.items.clear();
        setStatic(GalleryFragment.class, "lastCursorCount", 0);
        setStatic(ImageListFragment.class, "lastCursorCount", 0);
        setStatic(MainActivity.class, "adHidden", false);
        setStatic(AppPreferences.class, "cachedLastVisit", -1L);
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false);
        // FileProvider caches its paths, while each test has a new data folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            SystemClock.sleep(0);
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
