/*
 * Stand-in for ksoap2's named property of a SOAP object (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public Object value;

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
