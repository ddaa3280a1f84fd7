/*
 * Holds a validated route: 2 to 128 non-null points, a finite speed above 0 and at most 100, and a
 * nonzero mode. The constructor rejects any other input.
 */
package com.dortaren.anywhere.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DebugLog;

public final class RoutePlan {
    public final int mode;
    public final List<RoutePoint> points;
    public final double speed;

    public RoutePlan(List<RoutePoint> list, double speed, int mode) {
        if (list == null || list.size() < 2) {
            DebugLog.fail("路线至少需要两个点");
            throw null;
        }
        if (list.size() > 128) {
            DebugLog.fail("路线点数量过多");
            throw null;
        }
        if (!Double.isFinite(speed) || speed <= 0.0d || speed > 100.0d) {
            DebugLog.fail("路线速度无效");
            throw null;
        }
        if (mode == 0) {
            DebugLog.fail("路线运行方式无效");
            throw null;
        }
        for (RoutePoint routePoint : list) {
            if (routePoint == null) {
                DebugLog.fail("路线点不能为空");
                throw null;
            }
        }
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // the plan, and the plan's points cannot be changed through it.
        this.points = Collections.unmodifiableList(new ArrayList(list));
        this.speed = speed;
        this.mode = mode;
    }
}
