/*
 * Pairs a floor's integer index with its display name.
 */
package com.landemex.indoormap;

class Floor {
	int index;
	String name;
}
