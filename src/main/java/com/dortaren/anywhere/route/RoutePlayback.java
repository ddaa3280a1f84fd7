/*
 * Plays a RoutePlan over time along great-circle segments. The constructor precomputes each
 * segment's length and initial bearing and the running distance at every point. positionAt turns a
 * time into a distance travelled, finds the segment holding that distance by binary search over
 * the running distances, and interpolates between the segment's end points. Zero-length segments
 * borrow a neighbour's bearing and are skipped when locating a point.
 */
package com.dortaren.anywhere.route;

import com.dortaren.anywhere.utils.AppUtils;

import java.util.List;

import unnamed.DebugLog;

public final class RoutePlayback {
    /**
     * cumulativeDistances[k] is the route length from point 0 to point k, so entry 0 is 0 and the
     * last entry equals totalLength.
     */
    public final double[] cumulativeDistances;
    public final RoutePlan plan;
    public final double[] segmentBearings;
    public final double[] segmentLengths;
    public final long startTime;
    /**
     * The time to run the route once, on the scale of the times given to positionAt; negative
     * start times are clamped to 0.
     */
    public final double totalDuration;
    public final double totalLength;

    public RoutePlayback(RoutePlan routePlan, long startTime) {
        if (routePlan == null) {
            DebugLog.fail("路线计划不能为空");
            throw null;
        }
        List<RoutePoint> list = routePlan.points;
        this.plan = routePlan;
        this.startTime = Math.max(0L, startTime);
        this.segmentLengths = new double[list.size() - 1];
        this.cumulativeDistances = new double[list.size()];
        this.segmentBearings = new double[list.size() - 1];
        int i = 0;
        double total = 0.0d;
        for (int segment = 0; segment < list.size() - 1; segment++) {
            RoutePoint from = list.get(segment);
            RoutePoint to = list.get(segment + 1);
            double[] lengths = this.segmentLengths;
            double length = AppUtils.distance(from.latitude, from.longitude, to.latitude, to.longitude);
            lengths[segment] = length;
            total += length;
            this.cumulativeDistances[segment + 1] = total;
            double[] bearings = this.segmentBearings;
            double fromLat = from.latitude;
            double fromLon = from.longitude;
            double toLat = to.latitude;
            double toLon = to.longitude;
            double fromLatRad = Math.toRadians(fromLat);
            double toLatRad = Math.toRadians(toLat);
            double deltaLonRad = Math.toRadians(AppUtils.wrapLongitude(toLon - fromLon));
            // Initial great-circle bearing in degrees, normalized to [0, 360)
            double bearing = Math.toDegrees(Math.atan2(Math.sin(deltaLonRad) * Math.cos(toLatRad), (Math.sin(toLatRad) * Math.cos(fromLatRad)) - (Math.cos(deltaLonRad) * (Math.cos(toLatRad) * Math.sin(fromLatRad))))) % 360.0d;
            if (bearing < 0.0d) {
                bearing += 360.0d;
            }
            bearings[segment] = bearing;
        }
        this.totalLength = total;
        // Multiplying by 1000 gives milliseconds when speed is per second. For example, length 500
        // at speed 10 gives 50000, and positionAt divides the 1000 back out.
        this.totalDuration = (this.totalLength / routePlan.speed) * 1000.0d;
        // Zero-length segments take the bearing of the next real segment, else of the previous one
        while (true) {
            double[] lengths = this.segmentLengths;
            if (i < lengths.length) {
                // Example: lengths [0, 5, 0] give segment 0 the bearing of segment 1 through the
                // forward search. Segment 2, with nothing ahead, takes segment 1's bearing through
                // the backward search. If every segment has zero length, every bearing becomes 0.
                if (!(lengths[i] > 1.0E-6d)) {
                    int next = i + 1;
                    while (true) {
                        if (next >= this.segmentLengths.length) {
                            break;
                        } else if (lengths[next] > 1.0E-6d) {
                            this.segmentBearings[i] = this.segmentBearings[next];
                            break;
                        } else {
                            next++;
                        }
                    }
                    if (next == this.segmentLengths.length) {
                        int previous = i - 1;
                        while (true) {
                            if (previous >= 0) {
                                if (lengths[previous] > 1.0E-6d) {
                                    this.segmentBearings[i] = this.segmentBearings[previous];
                                    break;
                                } else {
                                    previous--;
                                }
                            } else {
                                this.segmentBearings[i] = 0.0d;
                                break;
                            }
                        }
                    }
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Times before startTime count as the start.
     */
    public final PositionSample positionAt(long time) {
        double elapsed = Math.max(0.0d, (double) time - this.startTime);
        double length = this.totalLength;
        RoutePlan routePlan = this.plan;
        // When all points coincide, the sample stays at the last point with bearing and speed 0.
        if (length <= 1.0E-6d) {
            List<RoutePoint> points = routePlan.points;
            RoutePoint routePoint = points.get(points.size() - 1);
            return new PositionSample(routePoint.latitude, routePoint.longitude, 0.0d, 0.0d);
        }
        int mode = routePlan.mode;
        double speed = routePlan.speed;
        List<RoutePoint> list = routePlan.points;
        double duration = this.totalDuration;
        if (mode != 1 || !(elapsed >= duration)) {
            double distance;
            boolean reversed = false;
            if (mode == 2) {
                // Loop mode runs the route forward, then back
                double period = duration * 2.0d;
                // Example: length 1000 at speed 10 gives a duration of 100000. An elapsed time of
                // 130000 falls in the return half, so the distance is 1000 - 30 * 10 = 700 and the
                // bearing is turned round.
                double phase = period <= 0.0d ? 0.0d : elapsed % period;
                if (phase <= duration) {
                    distance = (phase / 1000.0d) * speed;
                } else {
                    reversed = true;
                    distance = length - (((phase - duration) / 1000.0d) * speed);
                }
            } else {
                // Once mode before its end, and any mode other than 2, runs forward and is capped
                // at the route length.
                distance = Math.min(length, (elapsed / 1000.0d) * speed);
            }
            double[] cumulative = this.cumulativeDistances;
            int low = 0;
            int high = cumulative.length - 2;
            while (low < high) {
                // Finds the last segment whose start distance is at most distance, searching from
                // 0 to the last segment; rounding mid up stops the loop stalling when high is low
                // + 1.
                int mid = ((low + high) >>> 1) + 1;
                if (cumulative[mid] <= distance) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            double[] lengths = this.segmentLengths;
            int segment = low;
            // A zero-length hit moves to the next segment with length, or else to the previous
            // one. Example: cumulative [0, 100, 250, 250] with distance 250 gives low 2, which has
            // zero length, so segment 1 is used with fraction (250 - 100) / 150 = 1.
            while (segment < lengths.length - 1 && lengths[segment] <= 1.0E-6d) {
                segment++;
            }
            if (!(lengths[segment] > 1.0E-6d)) {
                segment = low;
                for (int previous = low - 1; previous >= 0; previous--) {
                    if (lengths[previous] > 1.0E-6d) {
                        segment = previous;
                        break;
                    }
                }
            }
            RoutePoint from = list.get(segment);
            RoutePoint to = list.get(segment + 1);
            double segmentLength = lengths[segment];
            double fraction = segmentLength <= 1.0E-6d ? 0.0d : (distance - cumulative[segment]) / segmentLength;
            // Clamping keeps the point on the segment when distance falls slightly outside it.
            double t = Math.max(0.0d, Math.min(1.0d, fraction));
            double fromLat = from.latitude;
            double toLat = to.latitude;
            double fromLon = from.longitude;
            double deltaLon = to.longitude - fromLon;
            double fromLatRad = Math.toRadians(fromLat);
            double toLatRad = Math.toRadians(toLat);
            double fromLonRad = Math.toRadians(fromLon);
            double toLonRad = Math.toRadians(AppUtils.wrapLongitude(deltaLon)) + fromLonRad;
            // The spherical law of cosines gives the central angle; clamping keeps rounding from
            // pushing acos outside its domain.
            double cosAngle = (Math.sin(toLatRad) * Math.sin(fromLatRad)) + (Math.cos(toLatRad) * Math.cos(fromLatRad) * Math.cos(toLonRad - fromLonRad));
            double angle = Math.acos(Math.max(-1.0d, Math.min(1.0d, cosAngle)));
            double latitude;
            double longitude;
            // When the end points are too close for a stable slerp, latitude and longitude are
            // interpolated linearly.
            if (angle < 1.0E-12d || Math.abs(Math.sin(angle)) < 1.0E-12d) {
                latitude = (toLat - fromLat) * t + fromLat;
                longitude = AppUtils.wrapLongitude(deltaLon) * t + fromLon;
            } else {
                // Spherical linear interpolation between the segment end points
                double fromWeight = Math.sin((1.0d - t) * angle) / Math.sin(angle);
                double toWeight = Math.sin(t * angle) / Math.sin(angle);
                double x = (Math.cos(toLonRad) * (Math.cos(toLatRad) * toWeight)) + (Math.cos(fromLonRad) * (Math.cos(fromLatRad) * fromWeight));
                double y = (Math.sin(toLonRad) * (Math.cos(toLatRad) * toWeight)) + (Math.sin(fromLonRad) * (Math.cos(fromLatRad) * fromWeight));
                latitude = Math.toDegrees(Math.atan2((Math.sin(toLatRad) * toWeight) + (Math.sin(fromLatRad) * fromWeight), Math.sqrt((y * y) + (x * x))));
                longitude = Math.toDegrees(Math.atan2(y, x));
            }
            // Normalises longitude to [-180, 180): 190 becomes -170 and -190 becomes 170.
            double shifted = (longitude + 180.0d) % 360.0d;
            double[] point = {(shifted < 0.0d ? shifted + 360.0d : shifted) - 180.0d, latitude};
            double bearing = this.segmentBearings[segment];
            if (reversed) {
                // On the return leg the bearing is turned round; for example, 90 becomes 270.
                bearing = (bearing + 180.0d) % 360.0d;
            }
            return new PositionSample(point[1], point[0], bearing, speed);
        }
        // Once mode past its full duration: the last point, the last segment's bearing and speed
        // 0.
        RoutePoint last = list.get(list.size() - 1);
        return new PositionSample(last.latitude, last.longitude, this.segmentBearings[this.segmentBearings.length - 1], 0.0d);
    }
}
