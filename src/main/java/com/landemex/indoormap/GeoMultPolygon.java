/*
 * A list of GeoPolygon values with no members of its own.
 */
package com.landemex.indoormap;

import java.util.ArrayList;

class GeoMultPolygon extends ArrayList<GeoPolygon> {

}
