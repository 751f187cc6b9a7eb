/*
 * Stand-in for the ksoap2 library (not served by the registries): the SOAP envelope, written and
 * parsed with the kxml2 parser from Maven Central. Only the members that com.ixnotec.vb.http uses.
 */
package org.ksoap2;

import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public final int version;
    /** The body element written by write. */
    public Object bodyOut;
    /** The body element read by parse. */
    public Object bodyIn;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    public String envelopeNamespace() {
        return version == VER12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("v", envelopeNamespace());
        xml.startTag(envelopeNamespace(), "Envelope");
        xml.startTag(envelopeNamespace(), "Body");
        writeBody(xml);
        xml.endTag(envelopeNamespace(), "Body");
        xml.endTag(envelopeNamespace(), "Envelope");
    }

    /**
     * Reads the envelope up to its body and hands the body's first element to parseBody.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                parser.nextTag();
                if ("Fault".equals(parser.getName())) {
                    throw new IOException("SOAP fault: " + parser.nextText().trim());
                }
                parseBody(parser);
                return;
            }
        }
        throw new XmlPullParserException("no SOAP body");
    }

    protected abstract void writeBody(XmlSerializer xml) throws IOException;

    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
