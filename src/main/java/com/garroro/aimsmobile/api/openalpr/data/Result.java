/*
 * One plate found in the recognition reply, mapped from JSON keys that match the field names. It
 * carries the plate's alternative readings, its corner points, the vehicle's bounding box and the
 * vehicle's attributes.
 */
package com.garroro.aimsmobile.api.openalpr.data;

import java.util.List;

public class Result {

    public String plate;

    public double confidence;

    public int matches_template;

    public int plate_index;

    public String region;

    public int region_confidence;

    public List<Coordinate> coordinates;

    public double processing_time_ms;

    public int requested_topn;

    /**
     * Alternative readings of this plate, each with its own confidence and template match.
     */
    public List<Candidate> candidates;

    public VehicleRegion vehicle_region;

    public Vehicle vehicle;

    public class Candidate {
        
        public String plate;

        public double confidence;

        public int matches_template;
    }

    public class Coordinate {

        public int x;

        public int y;
    }
    
    public class VehicleRegion {
        
        public int x;
        
        public int y;
        
        public int height;
        
        public int width;
    }
}
