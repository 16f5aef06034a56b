/*
 * Pairs a type string with an int array of links, with no behaviour.
 */
package com.landemex.indoormap;

class SpaceLink {
    String type;
    int[] links;
}
