/*
 * Stand-in for ksoap2's envelope of SoapObjects (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the request element takes the service namespace as default namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        this.bodyOut = soapObject;
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        writeObject(xml, (SoapObject) bodyOut);
    }

    private void writeObject(XmlSerializer xml, SoapObject object) throws IOException {
        if (dotNet) {
            xml.setPrefix("", object.getNamespace());
        }
        xml.startTag(object.getNamespace(), object.getName());
        String childNamespace = dotNet ? object.getNamespace() : "";
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            if (info.value instanceof SoapObject) {
                writeObject(xml, (SoapObject) info.value);
            } else {
                // Properties are written here with no xsi:type attribute, unlike ksoap2, which
                // adds type attributes unless implicitTypes is set.
                xml.startTag(childNamespace, info.name);
                if (info.value != null) {
                    xml.text(info.value.toString());
                }
                xml.endTag(childNamespace, info.name);
            }
        }
        xml.endTag(object.getNamespace(), object.getName());
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readObject(parser);
    }

    /** Reads the element at the parser, whose children become its properties. */
    private static SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            object.addProperty(parser.getName(), readValue(parser));
        }
        return object;
    }

    /** Reads an element's content: a SoapObject when it has child elements, else its text. */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        SoapObject child = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                if (child == null) {
                    child = new SoapObject(parser.getNamespace(), "item");
                }
                child.addProperty(parser.getName(), readValue(parser));
            }
        }
        // In this stub, an element's text comes back as a plain String, whereas ksoap2 wraps
        // simple values in a SoapPrimitive.
        return child != null ? child : text.toString();
    }
}
