/*
 * Holds a named polygon of vertices for geofencing, with helpers for its lower-left corner, vertex
 * lookup and wrap-around indexing. The vertex array is transient. It is written after the default
 * fields as a count followed by x,y pairs, with -1 marking a null array, and readObject reverses
 * that.
 */
package com.garroro.aimsmobile.data;

import android.graphics.PointF;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GeoFencePolygon implements Serializable {
    private static final long serialVersionUID = -7911989354483808272L;

    String name;
    /**
     * Stored by reference: setPoints and getPoints do not copy the array, so changes made through
     * either one affect the polygon.
     */
    transient PointF[] points;

    public GeoFencePolygon() {
        name = "";
        points = null;
    }

    public GeoFencePolygon(PointF[] points) {
        name = "";
        this.points = points;
    }

    public GeoFencePolygon(String name) {
        this.name = name;
        this.points = null;
    }

    /**
     * The scan starts from the first vertex, so the result is the smallest x and y of the points.
     */
    public PointF getLowerLeftBoundry(){
        // Needs at least one point; a null or empty array throws here.
        PointF ret = new PointF(points[0].x, points[0].y);
        for (int i = 0; i < points.length; i++) {
            if(points[i].x < ret.x)
                ret.x = points[i].x;
            if(points[i].y < ret.y)
                ret.y = points[i].y;
        }
        return ret;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getNumPoints(){
        return points.length;
    }

    public boolean containsVertexPoint(PointF point) {
        for (PointF geofencePoint : points) {
            // Uses exact float comparison, so a point that differs only by rounding does not
            // match.
            if (point.x == geofencePoint.x && point.y == geofencePoint.y) {
                return true;
            }
        }
        return false;
    }

    public void setPoints(PointF[] points) {
        this.points = points;
    }

    public PointF[] getPoints() {
        return points;
    }

    public PointF getPoint(int pos) {
        // Wraps the index: with 4 points, pos 4 returns points[0], which lets callers close the
        // loop from the last vertex. pos must not be negative.
        return points[pos % points.length];
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(points == null ? -1 : points.length);
        if (points != null) {
            for (PointF p : points) {
                out.writeFloat(p.x);
                out.writeFloat(p.y);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int count;
        try {
            // A stream that ends before the count is read as having no points.
            count = in.readInt();
        } catch (EOFException e) {
            count = -1;
        }
        if (count < 0) {
            points = null;
            return;
        }
        points = new PointF[count];
        for (int i = 0; i < count; i++) {
            float x = in.readFloat();
            float y = in.readFloat();
            points[i] = new PointF(x, y);
        }
    }
}
