/*
 * Tests the LocationHelper singleton on its own: the JSON form of a Location, the maps link and
 * maps intent built from coordinates, and address lookup. Null, empty and malformed input must
 * come back as null rather than throwing.
 */
package com.eldanor.lockscreenobserver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationHelper helper = LocationHelper.getInstance();

    private Location munich() {
        Location location = new Location("gps");
        location.setLatitude(48.137154);
        location.setLongitude(11.576124);
        location.setAccuracy(12.5f);
        return location;
    }

    @Test
    public void jsonRoundTripKeepsCoordinatesAndAccuracy() {
        Location back = helper.fromJson(helper.toJson(munich()));

        assertEquals(48.137154, back.getLatitude(), 0);
        assertEquals(11.576124, back.getLongitude(), 0);
        assertEquals(12.5f, back.getAccuracy(), 0);
        assertNull(helper.toJson(null));
        assertNull(helper.fromJson(""));
        assertNull(helper.fromJson("not json"));
    }

    @Test
    public void mapsLinkAndOpenInMapsUseDotDecimalsInAnyLocale() {
        Locale previous = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so formatting with the default
        // locale would give 48,137154 and break both the link and the geo URI. The finally block
        // restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("https://maps.google.com/?q=48.137154,11.576124", helper.getMapsUrl(munich()));
            LoginEvent event = new LoginEvent();
            event.setLocation(munich());

            helper.openInMaps(event, app);

            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The geo URI carries the point twice: once as the map center, and once in the q query
            // with the label (Location).
            assertEquals("geo:48.137154,11.576124?q=48.137154,11.576124(Location)", intent.getDataString());
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void noAddressWithoutLocationOrGeocoderResult() {
        assertNull(helper.getAddress(app, null));
        // Without the custom geocoder shadow used in LoginServiceTest, Robolectric's geocoder
        // finds no address, so a real location still gives null.
        assertNull(helper.getAddress(app, munich()));
    }
}
