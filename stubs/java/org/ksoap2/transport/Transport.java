/*
 * Stand-in for ksoap2's transport base (see org.ksoap2.SoapEnvelope): writes the request envelope
 * and parses the response envelope; subclasses carry the bytes.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Transport {

    /** When set, the transport keeps the request and response text. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException;

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException;

    public abstract ServiceConnection getServiceConnection() throws IOException;

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(bos, "UTF-8");
        envelope.write(xml);
        xml.flush();
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);
        envelope.parse(parser);
    }
}
