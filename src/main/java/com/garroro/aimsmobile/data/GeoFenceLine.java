/*
 * Stores one fence segment between two points and serializes it by writing the four coordinates
 * itself.
 */
package com.garroro.aimsmobile.data;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GeoFenceLine implements Serializable {
    private static final long serialVersionUID = 14696390508022517L;

    // PointF is not Serializable, so the coordinates are written by writeObject below.
    public transient PointF start;
    public transient PointF end;

    public GeoFenceLine(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written as start x, start y, end x, end y; readObject must read them in exactly this
        // order.
        out.writeFloat(start.x);
        out.writeFloat(start.y);
        out.writeFloat(end.x);
        out.writeFloat(end.y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Java evaluates arguments left to right, so the first float read becomes x and the second
        // becomes y.
        start = new PointF(in.readFloat(), in.readFloat());
        end = new PointF(in.readFloat(), in.readFloat());
    }
}
