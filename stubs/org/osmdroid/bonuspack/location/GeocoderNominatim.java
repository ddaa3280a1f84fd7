/*
 * Stand-in for osmbonuspack's GeocoderNominatim, which no registry here serves. It holds only the
 * two calls that GeocodeService makes and does their real work: an HTTP GET on a Nominatim-style
 * server and the parsing of its JSON answer into android.location.Address objects.
 */
package org.osmdroid.bonuspack.location;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {
    /** The server's base URL; a run or a test points it at another server. */
    public static String serviceUrl = "https://nominatim.openstreetmap.org/";

    private final Locale locale;
    private final String userAgent;

    public GeocoderNominatim(Locale locale, String userAgent) {
        this.locale = locale;
        this.userAgent = userAgent;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String url = serviceUrl + "reverse?format=json&addressdetails=1&lat=" + latitude + "&lon=" + longitude;
        List<Address> list = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(get(url));
            if (object.has("display_name") && maxResults > 0) {
                list.add(toAddress(object));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return list;
    }

    public List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        String url = serviceUrl + "search?format=json&addressdetails=1&limit=" + maxResults
                + "&q=" + URLEncoder.encode(name, "UTF-8");
        List<Address> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(get(url));
            for (int i = 0; i < array.length() && list.size() < maxResults; i++) {
                list.add(toAddress(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return list;
    }

    private Address toAddress(JSONObject object) throws JSONException {
        Address address = new Address(locale);
        address.setLatitude(Double.parseDouble(object.getString("lat")));
        address.setLongitude(Double.parseDouble(object.getString("lon")));
        String displayName = object.optString("display_name", "");
        address.setAddressLine(0, displayName);
        String featureName = object.optString("name", "");
        if (featureName.isEmpty()) {
            featureName = displayName.split(",")[0].trim();
        }
        address.setFeatureName(featureName);
        JSONObject details = object.optJSONObject("address");
        if (details != null) {
            address.setCountryName(details.optString("country", null));
            address.setCountryCode(details.optString("country_code", null));
            address.setPostalCode(details.optString("postcode", null));
            address.setLocality(details.optString("city", details.optString("town", null)));
        }
        return address;
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (locale != null) {
            connection.setRequestProperty("Accept-Language", locale.toLanguageTag());
        }
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Nominatim HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
