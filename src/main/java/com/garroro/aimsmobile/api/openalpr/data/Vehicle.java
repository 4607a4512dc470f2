/*
 * Vehicle attributes from the recognition reply, mapped from JSON keys that match the field names.
 * Colour, make, body type, make and model, year and orientation each come as a list of named
 * guesses. Each guess has its own confidence, so one vehicle can carry several candidate colours
 * or makes.
 */
package com.garroro.aimsmobile.api.openalpr.data;

import java.util.List;

public class Vehicle {
    
    public List<Color> color;
    
    public class Color {
        
        public String name;
        
        public double confidence;
    }
    
    public List<Make> make;
    
    public class Make {
        
        public String name;
        
        public double confidence;
    }
    
    public List<BodyType> body_type;
    
    public class BodyType {
        
        public String name;
        
        public double confidence;
    }
    
    public List<MakeModel> make_model;
    
    public class MakeModel {
        
        public String name;
        
        public double confidence;
    }
    
    public List<Year> year;
    
    public class Year {
        
        public String name;
        
        public double confidence;
    }
    
    public List<Orientation> orientation;
    
    public class Orientation {
        
        public String name;
        
        public double confidence;
    }
}
