/*
 * Writes a configured coordinate into a Location after passing it through
 * FakeLocationChecker.convert.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.location.Location;

import com.dortaren.anywhere.xposed.config.CoordinateConfig;
import com.dortaren.anywhere.xposed.fake.FakeLocationChecker;

import java.util.function.BiConsumer;

/**
 * 将配置中的坐标转换后写入 {@link Location}。
 */
public final class LocationCoordinateSetter implements BiConsumer {
    @Override
    public void accept(Object target, Object actorId) {
        Location location = (Location) target;
        CoordinateConfig coord = (CoordinateConfig) actorId;
        // The result is read with longitude at index 0 and latitude at index 1, the reverse of the
        // argument order.
        double[] wgs = FakeLocationChecker.convert(coord.latitude, coord.longitude);

        // 写入转换后的经纬度
        location.setLatitude(wgs[1]);
        location.setLongitude(wgs[0]);

    }

}
