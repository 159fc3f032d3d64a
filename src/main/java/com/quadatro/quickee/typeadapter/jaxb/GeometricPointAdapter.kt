/*
 * Converts JTS points to and from "x,y" strings for JAXB, and null maps to null in both
 * directions.
 */
package com.quadatro.quickee.typeadapter.jaxb

import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.geom.Point

import javax.xml.bind.annotation.adapters.XmlAdapter

class GeometricPointAdapter : XmlAdapter<String, Point>() {
    companion object {
        val geometryFactory = GeometryFactory()
    }

    override fun unmarshal(v: String?): Point? {
        if (v != null) {
            // "1.5,2" gives point (1.5, 2.0). Extra tokens are ignored, fewer than two throw
            // IndexOutOfBoundsException, and non-numeric tokens throw NumberFormatException.
            val tokens = v.split(',')
            val x = tokens[0].toDouble()
            val y = tokens[1].toDouble()
            val coordinate = Coordinate(x, y)
            return geometryFactory.createPoint(coordinate)
        }

        return null
    }

    override fun marshal(v: Point?): String? {
        return if (v != null) {
            "" + v.coordinate.x + ',' + v.coordinate.y
        } else null
    }
}
