/*
 * Checks two geofence shapes on their own: the lower-left boundary a polygon derives from its
 * vertices, and a line that keeps both end points through Java serialization.
 */
package com.garroro.aimsmobile.data;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    @Test
    public void theLowerLeftCornerOfAPolygonAwayFromTheOriginIsItsOwn() {
        // The corner takes the smallest x (10, 30, 15 → 10) and the smallest y (20, 5, 40 → 5)
        // separately, so (10, 5) is not one of the vertices.
        PointF corner = new GeoFencePolygon(new PointF[] { new PointF(10, 20), new PointF(30, 5), new PointF(15, 40) }).getLowerLeftBoundry();
        assertEquals(new PointF(10, 5), corner);
    }

    @Test
    public void aLineIsSerializedWithItsPoints() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new GeoFenceLine(new PointF(1, 2), new PointF(3, 4)));
        }
        GeoFenceLine line = (GeoFenceLine) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new PointF(1, 2), line.start);
        assertEquals(new PointF(3, 4), line.end);
    }
}
