/*
 * Replays a stored SOAP response: each call opens the file given to the constructor and lets
 * ksoap2's parseResponse fill the envelope from it, so no request is sent.
 */
package com.ixnotec.vb.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class FileResponseTransport extends Transport {

    private static final String LOGTAG = FileResponseTransport.class.getSimpleName();
    private File file = null;

    public FileResponseTransport(File file) {
        this.file = file;
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, null);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {

        // The action, headers and outputFile are ignored, and null is returned instead of response
        // headers; a missing file throws FileNotFoundException before any parsing.
        FileInputStream fis = new FileInputStream(file);
        parseResponse(envelope,fis);
        fis.close();

        return null;
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        throw new IOException("Not using ServiceConnection in transport");
    }
}
