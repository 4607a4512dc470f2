package com.garroro.aimsmobile.data.webservices.parkeon.stalls.data;

import java.util.Date;

/**
 * This structures class holds different webservice structures.
 *
 */
public class ParkeonDataStructures {

    // Status Pass data structure
    // This holds information regarding an individual stall
    public static class SpaceStatus {

        public String Number;           // space number
        public String status;             // stall status (occupied, vacant, etc)
        public Date expirationDate;      // expiration date (may be null)
        /**
         * Separate presence flag for expirationDate; nothing here keeps it in step with that
         * field, so set both together.
         */
        public boolean expirationDateSpecified;
    }

    // Map data structure
    // Basic key-value pair
    public static class MapEntry {

        public int key;
        public String value;
    }

    // Map data structure; wrapper
    // for a bunch of key-values
    public static class Map {

        public MapEntry[] entries;
    }
}
