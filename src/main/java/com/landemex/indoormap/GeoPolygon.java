/*
 * A list of GeoLine values with no members of its own.
 */
package com.landemex.indoormap;

import java.util.ArrayList;

class GeoPolygon extends ArrayList<GeoLine> {

}
