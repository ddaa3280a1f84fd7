package unnamed;

import com.dortaren.anywhere.route.RoutePoint;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

import java.util.List;

import org.json.JSONException;

/**
 * The data column of a HistoryRoute row: the route JSON and the points read from it.
 */
public final class RouteData {
    public final String json;
    public final List<RoutePoint> points;

    public RouteData(String json) throws JSONException {
        this.json = json;
        this.points = FakeConfigCodec.parseRoutePoints(json);
    }
}
