package com.dortaren.anywhere.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.os.Process;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Static helpers shared by the screens, the service and the route code.
 */
public final class AppUtils {
    /**
     * Mean earth radius in metres, used by distance and the metre offsets.
     */
    private static final double EARTH_RADIUS = 6371008.8d;

    /**
     * Language tags in the order of R.array.app_languages; index 0 (empty) follows the system.
     */
    public static final String[] LANGUAGE_TAGS = {"", "en", "zh-CN"};

    private AppUtils() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves a point by dx metres east and dy metres north; returns {longitude, latitude}.
     */
    public static double[] translateCoordinate(double longitude, double latitude, double dx, double dy) {
        double newLatitude = latitude + Math.toDegrees(dy / EARTH_RADIUS);
        double cosLatitude = Math.cos(Math.toRadians(latitude));
        // At the poles an east offset has no meaning; only the north offset applies.
        double newLongitude = Math.abs(cosLatitude) < 1.0E-12d ? longitude
                : longitude + Math.toDegrees(dx / (EARTH_RADIUS * cosLatitude));
        newLatitude = Math.max(-90.0d, Math.min(90.0d, newLatitude));
        return new double[]{wrapLongitude(newLongitude), newLatitude};
    }

    /**
     * Same as translateCoordinate: dx metres east, dy metres north, returns {longitude, latitude}.
     */
    public static double[] offsetCoordinates(double longitude, double latitude, double dx, double dy) {
        return translateCoordinate(longitude, latitude, dx, dy);
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(wrapLongitude(lon2 - lon1));
        double a = Math.sin(dLat / 2.0d) * Math.sin(dLat / 2.0d)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2.0d) * Math.sin(dLon / 2.0d);
        return 2.0d * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0d, 1.0d - a)));
    }

    /**
     * Brings a longitude into [-180, 180): 190 becomes -170, 180 becomes -180.
     */
    public static double wrapLongitude(double longitude) {
        double shifted = (longitude + 180.0d) % 360.0d;
        return (shifted < 0.0d ? shifted + 360.0d : shifted) - 180.0d;
    }

    /**
     * Index into R.array.app_languages of the in-app language (AppCompat's application locales);
     * 0 when the app follows the system language or uses a language not in the list.
     */
    public static int getLanguageIndex() {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty()) {
            return 0;
        }
        Locale current = locales.get(0);
        for (int i = 1; i < LANGUAGE_TAGS.length; i++) {
            if (Locale.forLanguageTag(LANGUAGE_TAGS[i]).getLanguage().equals(current.getLanguage())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A context whose resources use the in-app language, for services and other non-activity
     * contexts; the context itself when the app follows the system.
     */
    public static Context localizedContext(Context context) {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty()) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(LocaleList.forLanguageTags(locales.toLanguageTags()));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Whether this app is the selected mock location app (app op OPSTR_MOCK_LOCATION allowed).
     */
    public static boolean isMockLocationEnabled(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
