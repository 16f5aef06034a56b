/*
 * A map space with its bounds, centre, name, type, links, path and port. clone is shallow, so the
 * copy shares links, path and port.
 */
package com.landemex.indoormap;

import android.graphics.Path;

class Space implements Cloneable {
    int minx, miny, maxx, maxy, cx, cy, index, floorIndex;
    String name, num, type;
    int[] links;
    Path path;
    GeoLine port;

    @Override
    public Space clone() throws CloneNotSupportedException {
        return (Space) super.clone();
    }
}
