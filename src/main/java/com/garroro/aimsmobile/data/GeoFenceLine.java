package com.garroro.aimsmobile.data;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * Holds the given PointF objects themselves, not copies.
 */
public class GeoFenceLine implements Serializable {
    private static final long serialVersionUID = 14696390508022517L;

    public PointF start;
    public PointF end;

    public GeoFenceLine(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }
}
