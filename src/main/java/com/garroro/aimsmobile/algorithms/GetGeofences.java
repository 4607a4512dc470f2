package com.garroro.aimsmobile.algorithms;

import android.graphics.PointF;

import com.garroro.aimsmobile.data.GeoFenceLine;
import com.garroro.aimsmobile.data.GeoFencePolygon;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * This code will grab information about the geofences from the data files
 */
public class GetGeofences {
    /**
     * Find the list of geofences
     * @param FenceCode Code of the geofence to grab, or null for all
     * @return List of Geofence values
     */
	public static PicklistItems GetGeoFences(String FenceCode) {
        PicklistItems fences = new PicklistItems();
        try {
            DataFile.DataFileTable tbl = DataFiles.GeoFences.Select();
            // Sorting by description keeps the picklist in alphabetical order.
            tbl.SortBy("DESCRIPTION");
            for (DataFile.DataFileRow GeoFenceRow : tbl.rows) {
                // With a code, only the first fence whose CODE matches exactly (case-sensitive) is
                // returned, as a single item. With null, every fence is returned.
                if (FenceCode != null) {
                    if (FenceCode.compareTo((String) GeoFenceRow.getField("CODE").getValue()) == 0) {
                        fences.Items.add(new PicklistItems.PicklistItem((String) GeoFenceRow.getField("DESCRIPTION").getValue(), ((Integer) GeoFenceRow.getField("GEOFENCEID").getValue()).intValue()));
                        return fences;
                    }
                 }
                 else {
                    fences.Items.add(new PicklistItems.PicklistItem((String) GeoFenceRow.getField("DESCRIPTION").getValue(), ((Integer) GeoFenceRow.getField("GEOFENCEID").getValue()).intValue()));
                }
            }

            return fences;
        }
        catch (Exception ex) {
            // Any exception, including a bad cast, gives an empty list instead of a partial one.
            fences = new PicklistItems();
        }

        return fences;
	}

    /**
     * Get every available geofence polygon
     * @return Array of Geofence Polygons
     */
	public static GeoFencePolygon[] GetGeoFencePolygons() {
		List<GeoFencePolygon> Polygons = new ArrayList<>();

        try {
            DataFile.DataFileTable tbl = DataFiles.GeoFences.Select();
            // Description order decides which polygon FindGeoFenceCode reports first when fences
            // overlap.
            tbl.SortBy("DESCRIPTION");
            for (DataFile.DataFileRow GeoFenceRow : tbl.rows) {
                List<PointF> geofencePoints = new ArrayList<>();

                DataFile.DataFileTable Points = DataFiles.GeoFencePoints.Select(GeoFenceRow.getField("GEOFENCEID").getValue());
                // Vertices are ordered by point id. A different order would join the same points
                // into a different shape.
                Points.SortBy("GEOFENCEPOINTID");

                for (DataFile.DataFileRow PointRow : Points.rows) {

                    // BigDecimal coordinates are narrowed to float, which keeps only about 7
                    // significant digits.
                    geofencePoints.add(new PointF(((BigDecimal) PointRow.getField("X_COORDINATE").getValue()).floatValue()
                            , ((BigDecimal) PointRow.getField("Y_COORDINATE").getValue()).floatValue()));

                }

                GeoFencePolygon poly = new GeoFencePolygon(geofencePoints.toArray(new PointF[0]));
                poly.setName((String) GeoFenceRow.getField("CODE").getValue());
                Polygons.add(poly);
            }

            return Polygons.toArray(new GeoFencePolygon[0]);
        }
        catch (Exception ex) {
            // Any failure drops every polygon, not only the bad one.
            return new GeoFencePolygon[0];
        }
	}

    /**
     * Find the code of the geofence containing a point
     * @param pt Point to compare
     * @return Code of GeoFence, or null if it isn't in a polygon
     */
	public static String FindGeoFenceCode(PointF pt) {
		// Polygons are reloaded from the data files on every call.
		GeoFencePolygon[] Polygons = GetGeoFencePolygons();
    	
		for (GeoFencePolygon poly : Polygons) {
			if (IsPointInsidePolygon(pt, poly)) {
				return poly.getName();
			}
		}
	
		return null;
	}
    /**
     * Check to see if a point is contained inside of a polygon or not 
     * @param pt Point to check
     * @param poly Polygon to see if its inside of
     * @return true if inside the polygon(or contained directly on the boundry), false if not.
     */
    public static boolean IsPointInsidePolygon(PointF pt, GeoFencePolygon poly) {
        List<PointF> IntersectionPoints = new ArrayList<>();
        // Ray casting: the ray ends 10 units below and left of the polygon's lower-left bound, so
        // it finishes outside the polygon. For example, a lower-left bound of (0,0) gives a ray
        // end of (-10,-10).
        GeoFenceLine line = new GeoFenceLine(pt, new PointF(poly.getLowerLeftBoundry().x - 10, poly.getLowerLeftBoundry().y - 10));

        for (int i = 0; i < poly.getPoints().length; ++i) {
            GeoFenceLine polyLine = new GeoFenceLine(poly.getPoint(i), poly.getPoint(i + 1));
            PointF intersection = FindLineIntersection(line, polyLine);
            if (intersection != null) {
                if (intersection.equals(pt.x, pt.y)) {
                	return true;
                }
            	else if (!IntersectionPoints.contains(intersection)) {
                    IntersectionPoints.add(intersection);
                }
            }

        }

        // An odd number of crossings means inside: one crossing is inside, two are outside.
        return (IntersectionPoints.size() % 2) != 0;
    }
    /**
     * Find a point of intersection between two lines
     * @param line1 first line to check
     * @param line2 second line to check
     * @return The point two lines intersect at, or null
     */
    public static PointF FindLineIntersection(GeoFenceLine line1, GeoFenceLine line2) {
        // Cross product of the two direction vectors. Zero means the lines are parallel.
        float denom = ((line1.end.x - line1.start.x) * (line2.end.y - line2.start.y)) - ((line1.end.y - line1.start.y) * (line2.end.x - line2.start.x));

        // colinear lines that are not single points
        if (denom == 0 && GetYIntercept(line1) == GetYIntercept(line2)
                && !line1.start.equals(line1.end) && !line2.start.equals(line2.end)) {
            if (line1.start.x >= line2.start.x && line1.end.x <= line2.start.x
                    &&  line1.start.y >= line2.start.y && line1.end.y <= line2.start.y) {
                return line2.start;
            }
            else if (line2.start.x >= line1.start.x && line2.end.x <= line1.start.x
                    &&  line2.start.y >= line1.start.y && line2.end.y <= line1.start.y) {
                return line1.start;
            }
            return null;
        }

        float numerator1 = ((line1.start.y - line2.start.y) * (line2.end.x - line2.start.x)) - ((line1.start.x - line2.start.x) * (line2.end.y - line2.start.y));
        float numerator2 = ((line1.start.y - line2.start.y) * (line1.end.x - line1.start.x)) - ((line1.start.x - line2.start.x) * (line1.end.y - line1.start.y));

        // a and b are the fractions along line1 and line2. Both in [0,1] means the segments meet.
        // For example, (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, numerators -4 and -4, a = b
        // = 0.5, and the point (1,1).
        float a = numerator1 / denom;
        float b = numerator2 / denom;

        if (a < 0 || a > 1 || b < 0 || b > 1)
            return null;
        PointF pt = new PointF();
        pt.x = line1.start.x + a * (line1.end.x - line1.start.x);
        pt.y = line1.start.y + a * (line1.end.y - line1.start.y);

        return pt;
    }

    /**
     * Line through the start point, using y = mx + c. For a vertical line, float division gives an
     * infinite or NaN slope instead of throwing.
     */
    public static float GetYIntercept(GeoFenceLine line) {
        float slope = (line.end.y - line.start.y) / (line.end.x - line.start.x);
        return line.start.y - slope * line.start.x;
    }
}
