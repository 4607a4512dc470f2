// Stand-in for the SOAP library's named value (org.ksoap2.serialization.PropertyInfo): a request parameter or a
// child of a response node.
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
