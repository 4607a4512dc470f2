/*
 * Holds a vehicle body type plus, per view angle, a set of drawn polylines made of integer points,
 * and converts this to and from XML shaped as condition > view > line > point. The String
 * constructor parses with android.sax listeners that fill local lists and publish the result only
 * when the root element closes. ToFileString writes the same shape with an XmlSerializer, so the
 * tag and attribute fields are shared by both directions. CreateFromFile wraps parsing for
 * callers. setType clears all drawings whenever the type actually changes.
 */
package com.garroro.aimsmobile.data;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class VehicleCondition implements XmlDataFile.ICustomXmlDataFileType, Serializable {
    private static final long serialVersionUID = 4539863700167621485L;

    /**
     * The constant name, not the description, is what ToFileString writes to the type attribute,
     * and parsing matches it case-insensitively, so renaming a constant breaks existing files.
     */
    public enum VehicleConditionType {
        _2DSD("2-Door"),
        _4DSD("4-Door"),
        PU("Pickup"),
        SUV("SUV"),
        TRAILER("Trailer"),
        VAN("Van");

        private final String description;

        VehicleConditionType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Names are written verbatim as the angle attribute and read back with valueOf, which is
     * case-sensitive; an unknown angle throws IllegalArgumentException, which the constructor
     * turns into a SAXException.
     */
    public enum VehicleConditionView implements Serializable {
        Front, Side, Rear
    }

    public static class SerializablePoint implements Serializable {
        private static final long serialVersionUID = 1917656555676351602L;
        public int x,y;

        SerializablePoint(int x, int y) { this.x = x; this.y = y; }
    }

    /**
     * These names define the file format for both the parser and the serializer, so a change here
     * alters reading and writing together.
     */
    public final String XML_DATA_TYPE_NAME = "vehicle_condition";
    public final String XML_TAG_CONDITION = "condition",
            XML_ATTRIBUTE_TYPE = "type";
    public final String XML_TAG_VIEW = "view",
            XML_ATTRIBUTE_ANGLE = "angle";
    public final String XML_TAG_LINE = "line";
    public final String XML_TAG_POINT = "point",
            XML_ATTRIBUTE_X = "x",
            XML_ATTRIBUTE_Y = "y";

    public VehicleConditionType type = null;
    /**
     * Each value is an array of lines, each line an array of points in drawing order; a view
     * absent from the map is not written out.
     */
    public HashMap<VehicleConditionView, SerializablePoint[][]> data = new HashMap<>();

    public VehicleCondition() {
        super();
        type = null;
        data = new HashMap<>();
    }

    public VehicleCondition(VehicleConditionType type) {
        super();
        this.type = type;
        data = new HashMap<>();
    }

    public VehicleCondition(String file_contents) throws SAXException {
        super();
        type = null;
        data = new HashMap<>();

        // Final locals so the anonymous listeners can capture them; current_view is a one-slot
        // list used as a mutable holder for the view being read.
        final HashMap<VehicleConditionView, SerializablePoint[][]> views = new HashMap<>();
        final List<VehicleConditionView> current_view = new ArrayList<>();
        final List<SerializablePoint[]> lines = new ArrayList<>();
        final List<SerializablePoint> points = new ArrayList<>();

        RootElement root = new RootElement(XML_TAG_CONDITION);
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String type_string = attributes.getValue(XML_ATTRIBUTE_TYPE);
                if (type_string != null && !type_string.isEmpty()) {
                    final VehicleConditionType[] types = VehicleConditionType.values();
                    // Every constant is checked; names are distinct, so at most one matches. A
                    // missing or unrecognised type leaves type null, so IsNull reports true.
                    for (VehicleConditionType t : types) {
                        if (t.name().equalsIgnoreCase(type_string)) {
                            VehicleCondition.this.type = t;
                        }
                    }
                }
            }
        });
        root.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // data is replaced only when the root closes, with a copy of the collected views;
                // if parsing fails midway, data stays empty.
                VehicleCondition.this.data = new HashMap<>(views);
            }
        });
        Element views_elem = root.getChild(XML_TAG_VIEW);
        views_elem.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String angle_string = attributes.getValue(XML_ATTRIBUTE_ANGLE);
                // A view without an angle keeps whatever view was set before, so its lines are
                // stored under the previous view's key.
                if (angle_string != null && !angle_string.isEmpty()) {
                    current_view.clear();
                    current_view.add(VehicleConditionView.valueOf(angle_string));
                }
            }
        });
        views_elem.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A repeated angle replaces the earlier entry in the map. Clearing both lists
                // starts the next view empty.
                views.put(current_view.get(0), lines.toArray(new SerializablePoint[][]{}));
                lines.clear();
                points.clear();
            }
        });
        Element lines_elem = views_elem.getChild(XML_TAG_LINE);
        lines_elem.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Reset so each line holds only its own points.
                points.clear();
            }
        });
        lines_elem.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // toArray copies into a new array, so the next line's clear does not alter lines
                // already stored; points (1,2),(3,4) become a two-element array.
                lines.add(points.toArray(new SerializablePoint[]{}));
            }
        });
        Element points_elem = lines_elem.getChild(XML_TAG_POINT);
        points_elem.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String x = attributes.getValue(XML_ATTRIBUTE_X);
                String y = attributes.getValue(XML_ATTRIBUTE_Y);

                // A point missing either coordinate is skipped. A non-numeric value throws
                // NumberFormatException, a subclass of IllegalArgumentException, so it is caught
                // below.
                if (x != null && !x.isEmpty() && y != null && !y.isEmpty()) {
                    points.add(new SerializablePoint(Integer.parseInt(x), Integer.parseInt(y)));
                }
            }
        });

        try {
            Xml.parse(new ByteArrayInputStream(file_contents.getBytes("UTF-8")), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (SAXException e) {
            // Every failure kind is rethrown as a SAXException carrying only the message text,
            // without the original exception as cause.
            throw new SAXException("Unable to parse XML: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new SAXException("Unable to parse XML: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new SAXException("Unable to parse XML: " + e.getMessage());
        } catch (IOException e) {
            throw new SAXException("Unable to parse XML: " + e.getMessage());
        }
    }

    /**
     * Null input yields an empty condition with no type, while malformed XML yields null, so
     * callers must handle both outcomes.
     */
    public static VehicleCondition CreateFromFile(String file_contents) {
        if (file_contents != null) {
            try {
                return new VehicleCondition(file_contents);
            } catch (SAXException e) {
                return null;
            }
        } else {
            return new VehicleCondition();
        }
    }

    public VehicleConditionType getType() {
        return type;
    }

    public void setType(VehicleConditionType type) {
        // Setting the same type is a no-op; a different type discards the lines of every view.
        if (this.type != type) {
            this.type = type;
            data.clear();
        }
    }

    public SerializablePoint[][] getVehicleConditionView(VehicleConditionView view) {
        return data.get(view);
    }

    public void setVehicleConditionView(VehicleConditionView view, SerializablePoint[][] points) {
        // Passing null removes the view, so it will not be serialized.
        if (points != null) {
            data.put(view, points);
        } else {
            data.remove(view);
        }
    }

    @Override
    public boolean IsNull() {
        return type == null;
    }

    @Override
    public String ToFileString() {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag("", XML_TAG_CONDITION);
            // With no type set, toString throws, and the catch below returns null.
            serializer.attribute("", XML_ATTRIBUTE_TYPE, type.toString());
            // HashMap iteration order decides the order of view elements; parsing does not depend
            // on that order.
            for (VehicleConditionView view : data.keySet()) {
                serializer.startTag("", XML_TAG_VIEW);
                serializer.attribute("", XML_ATTRIBUTE_ANGLE, view.toString());
                for(SerializablePoint[] points : data.get(view)) {
                    serializer.startTag("", XML_TAG_LINE);
                    for(SerializablePoint point : points) {
                        serializer.startTag("", XML_TAG_POINT);
                        serializer.attribute("", XML_ATTRIBUTE_X, Integer.toString(point.x));
                        serializer.attribute("", XML_ATTRIBUTE_Y, Integer.toString(point.y));
                        serializer.endTag("", XML_TAG_POINT);
                    }
                    serializer.endTag("", XML_TAG_LINE);
                }
                serializer.endTag("", XML_TAG_VIEW);
            }
            serializer.endTag("", XML_TAG_CONDITION);
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String DataTypeName() { return XML_DATA_TYPE_NAME; }
}
