// Stand-in for the SOAP library's common base of response nodes (org.ksoap2.serialization.AttributeContainer).
package org.ksoap2.serialization;

public class AttributeContainer {
}
