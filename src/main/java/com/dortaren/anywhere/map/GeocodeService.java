/*
 * Looks up an address for a coordinate and places for a search text. It uses the Tianditu web API
 * when isTiandituEnabled holds and the osmdroid Nominatim geocoder otherwise. The Tianditu branch
 * builds a URL with newTiandituUrl and fetches it through fetchBody, which applies redirect and
 * uses the shared HttpClientHolder client. It then turns each "lonlat" field into a Place with
 * parsePlace. hostOverride is mutable static state that redirect reads on every call, so tile and
 * route URLs that pass through redirect follow it too.
 */
package com.dortaren.anywhere.map;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.location.GeocoderNominatim;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.PreferenceHelper;

public abstract class GeocodeService {
    /**
     * The only values getMapProvider returns.
     */
    public static final String[] providers;

    static {
        providers = new String[]{"osm", "tianditu"};
    }

    /**
     * Setting for runs and tests: when set (e.g. "http://127.0.0.1:8080"), it replaces the scheme
     * and host of the Tianditu look-ups, the IP-location look-up, the road routes and the map
     * tiles, so that they reach a local server. Nominatim has its own (GeocoderNominatim.serviceUrl).
     */
    public static volatile String hostOverride = null;

    /**
     * url with its scheme and host replaced by hostOverride when that is set; url itself otherwise.
     */
    public static String redirect(String url) {
        String override = hostOverride;
        if (override == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return override + (path < 0 ? "/" : url.substring(path));
    }

    /**
     * execute() blocks the calling thread until the response arrives; the whole body is returned
     * as one string.
     */
    public static String fetchBody(String url) throws IOException {
        url = redirect(url);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Response response = HttpClientHolder.client.newCall(builder.build()).execute();
        String body;
        try {
            ResponseBody responseBody;
            // A non-2xx status or a missing body becomes an IOException carrying the status code,
            // and the message names Tianditu for every caller.
            if (!response.isSuccessful() || (responseBody = response.body()) == null) {
                throw new IOException("Tianditu HTTP " + response.code());
            }
            body = responseBody.string();
        } catch (Throwable exception) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                exception.addSuppressed(suppressed);
            }
            throw exception;
        }
        response.close();
        return body;
    }

    /**
     * Returns null when no usable coordinate is found. Example: "116.4,39.9" gives latitude 39.9
     * and longitude 116.4. A missing field splits into one empty part, which also gives null.
     */
    public static Place parsePlace(JSONObject object, String name, String address) {
        // "lonlat" holds "longitude,latitude"
        String[] parts = object.optString("lonlat", "").split(",");
        if (parts.length != 2) {
            return null;
        }

        try {
            return new Place(name, address, Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns one address line, or null when the chosen service gives none. An empty Tianditu
     * address ends in null without trying Nominatim.
     */
    public static String reverseGeocode(Context context, double latitude, double longitude) throws IOException, JSONException {
        if (GeocodeService.isTiandituEnabled(context)) {
            String key = GeocodeService.getTiandituKey(context);

            JSONObject postData = new JSONObject();
            try {
                postData.put("lon", longitude);
                postData.put("lat", latitude);
                postData.put("ver", "1");
            } catch (JSONException e) {
                throw new IllegalStateException("无法序列化天地图逆地理参数", e);
            }

            HttpUrl.Builder url = GeocodeService.newTiandituUrl("geocoder");
            url.addQueryParameter("postStr", postData.toString());
            url.addQueryParameter("type", "geocode");
            url.addQueryParameter("tk", key);

            JSONObject root = new JSONObject(GeocodeService.fetchBody(url.build().toString()));
            JSONObject location = root.optJSONObject("result");
            String address = location == null ? "" : location.optString("formatted_address", "");
            if (!address.isEmpty()) {
                return address;
            }
        } else {
            // Results use the device's first locale, and the package name is sent as the user
            // agent.
            GeocoderNominatim geocoder = new GeocoderNominatim(context.getResources().getConfiguration().getLocales().get(0), context.getPackageName());
            Address address = null;

            List<Address> results = geocoder.getFromLocation(latitude, longitude, 1);
            if (results != null && !results.isEmpty()) {
                address = results.get(0);
            }

            if (address != null) {
                String addr = address.getAddressLine(0);
                if (addr != null && !addr.isEmpty()) {
                    return addr;
                }
            }
        }

        return null;
    }

    /**
     * Returns the matches as Place objects from the chosen service; the list is empty, never null,
     * when nothing matches.
     */
    public static ArrayList searchPlaces(Context context, String query) throws IOException, JSONException {
        if (GeocodeService.isTiandituEnabled(context)) {
            String key = GeocodeService.getTiandituKey(context);

            JSONObject params = new JSONObject();
            try {
                params.put("keyWord", query);
                // Searches the whole-world bounding box from result 0, asking for 10 results.
                params.put("mapBound", "-180,-90,180,90");
                params.put("level", "12");
                params.put("queryType", "1");
                params.put("start", "0");
                params.put("count", String.valueOf(10));
            } catch (JSONException e) {
                throw new IllegalStateException("无法序列化天地图地名搜索参数", e);
            }

            HttpUrl.Builder url = GeocodeService.newTiandituUrl("v2", "search");
            url.addQueryParameter("postStr", params.toString());
            url.addQueryParameter("type", "query");
            url.addQueryParameter("tk", key);

            JSONObject root = new JSONObject(GeocodeService.fetchBody(url.build().toString()));

            JSONArray pois = root.optJSONArray("pois");

            ArrayList<Place> result = new ArrayList<>();
            if (pois != null) {
                int index = 0;
                // Entries that are not objects or lack a parseable "lonlat" are skipped, so the
                // list can be shorter than the array.
                while (index < pois.length()) {
                    JSONObject item = pois.optJSONObject(index);
                    Place place = item == null ? null : GeocodeService.parsePlace(item, item.optString("name"), item.optString("address"));
                    if (place != null) {
                        result.add(place);
                    }
                    ++index;
                }
            }

            // Fall back to the matched area when no POI was found
            if (result.isEmpty()) {
                // The area is added only when its "lonlat" parses; it gets an empty address, so an
                // empty area name leaves the Place with an empty name.
                JSONObject area = root.optJSONObject("area");
                Place areaPlace = null;
                if (area != null) {
                    areaPlace = GeocodeService.parsePlace(area, area.optString("name"), "");
                }
                if (areaPlace != null) {
                    result.add(areaPlace);
                }
            }
            return result;
        }

        GeocoderNominatim geocoder = new GeocoderNominatim(context.getResources().getConfiguration().getLocales().get(0), context.getPackageName());
        // At most 10 matches; a null or empty feature name makes Place use the first address line
        // as the name.
        List<Address> addressList = geocoder.getFromLocationName(query, 10);
        ArrayList<Place> result = new ArrayList<>();
        if (addressList != null) {
            for (Address address : addressList) {
                String addr = address.getAddressLine(0);
                result.add(new Place(address.getFeatureName(), addr == null ? "" : addr, address.getLatitude(), address.getLongitude()));
            }
        }

        return result;
    }

    /**
     * Any stored value other than "tianditu", including the default, is read as "osm".
     */
    public static String getMapProvider(Context context) {
        String provider = PreferenceHelper.getPreferences(context.getApplicationContext()).getString("setting_map_provider", "osm");

        if ("tianditu".equals(provider)) {
            return "tianditu";
        }
        return "osm";
    }

    /**
     * Whitespace is trimmed and a null setting becomes "", which isTiandituEnabled treats as no
     * key.
     */
    public static String getTiandituKey(Context context) {
        String key = PreferenceHelper.getPreferences(context.getApplicationContext()).getString("setting_tianditu_key", "");
        return key == null ? "" : key.trim();
    }

    /**
     * Each argument becomes one encoded path segment; for example ("v2", "search") gives the path
     * /v2/search. fetchBody may still replace the scheme and host through redirect.
     */
    public static HttpUrl.Builder newTiandituUrl(String... pathSegments) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host("api.tianditu.gov.cn");
        for (String segment : pathSegments) {
            builder.addPathSegment(segment);
        }
        return builder;
    }

    /**
     * Both conditions are needed: with "tianditu" chosen but a blank key, look-ups still go to
     * Nominatim.
     */
    public static boolean isTiandituEnabled(Context context) {
        return "tianditu".equals(GeocodeService.getMapProvider(context)) && !GeocodeService.getTiandituKey(context).isEmpty();
    }
}
