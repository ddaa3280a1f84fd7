/*
 * Gives osmdroid the tile URLs for one Tianditu WMTS layer. The eight tile hosts serve as base
 * URLs, which redirect can replace, and the access token is appended to every request.
 */
package com.dortaren.anywhere.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public final class TiandituTileSource extends OnlineTileSourceBase {
    public static final String[] tileHosts;
    public final String layer;
    public final String token;

    static {
        tileHosts = new String[]{"https://t0.tianditu.gov.cn/", "https://t1.tianditu.gov.cn/", "https://t2.tianditu.gov.cn/", "https://t3.tianditu.gov.cn/", "https://t4.tianditu.gov.cn/", "https://t5.tianditu.gov.cn/", "https://t6.tianditu.gov.cn/", "https://t7.tianditu.gov.cn/"};
    }

    public TiandituTileSource(String layer, String token) {
        // Covers zoom levels 1 to 18 with 256-pixel ".png" tiles; the source name is "Tianditu_"
        // plus the layer, so each layer gets its own name.
        super("Tianditu_".concat(layer), 1, 18, 256, ".png", tileHosts, "天地图");
        this.layer = layer;
        this.token = token;
    }

    /**
     * One of the hosts, or the local server that GeocodeService.hostOverride names.
     */
    @Override
    public final String getBaseUrl() {
        return GeocodeService.redirect(super.getBaseUrl());
    }

    @Override
    public final String getTileURLString(long tileIndex) {
        // Builds a GetTile request in the "w" tile matrix set. For layer "vec", the path starts
        // "vec_w/wmts", and a tile at zoom 3, column 5, row 2 ends
        // "TILEMATRIX=3&TILEROW=2&TILECOL=5&tk=" followed by the token.
        String url = getBaseUrl() + this.layer + "_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=" + this.layer + "&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILEMATRIX=" + MapTileIndex.getZoom(tileIndex) + "&TILEROW=" + MapTileIndex.getY(tileIndex) + "&TILECOL=" + MapTileIndex.getX(tileIndex) + "&tk=" + this.token;
        return url;
    }
}
