/*
 * A list of GeoPoint values with no members of its own.
 */
package com.landemex.indoormap;

import java.util.ArrayList;

class GeoLine extends ArrayList<GeoPoint> {

}
