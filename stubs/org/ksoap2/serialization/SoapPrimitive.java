// Stand-in for the SOAP library's text-only node (org.ksoap2.serialization.SoapPrimitive).
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {
    /**
     * ksoap2's class also has getters; this one doesn't.
     */
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
