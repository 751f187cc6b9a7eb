/*
 * Sends a SOAP envelope as an HTTP POST through an HttpsClient built from the stored URL, timeout,
 * credentials and optional pinned trust store, then hands the reply to ksoap2's parseResponse.
 * setHeaders turns the envelope into the request body and adds the SOAP headers. Each call
 * overload creates a fresh client, executes the post and wraps the response body in
 * ReusableInputStream. That wrapper records the bytes on the first full read, so the same body can
 * be copied out, dumped for debugging and then parsed, in that order.
 */
package com.ixnotec.vb.http;

import com.ixnotec.vb.VbLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class CertificatePinningHttpTransport extends Transport {

    private static final String LOGTAG = CertificatePinningHttpTransport.class.getSimpleName();
    private String urlString = null;
    private String username = null;
    private String password = null;
    private HttpClient client = null;
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout; every
     * constructor overwrites this default.
     */
    private int timeout = 60000;
    /**
     * Shared by every execute on this transport instance, so any attributes the client stores in
     * it carry over between calls.
     */
    private final HttpContext localContext = new BasicHttpContext();
    /**
     * Null when built with the four-argument constructor, in which case CertTrustManager falls
     * back to the platform trust store.
     */
    private KeyStore trustStore;


    /**
     * Creates instance of class with the provided url
     *
     * @param url the destination to POST SOAP data
     */
    public CertificatePinningHttpTransport(String url, int timeout, String username, String password) {
        this.urlString = url;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
    }

    public CertificatePinningHttpTransport(String url, int timeout, String username, String password, KeyStore trustStore) {
        this.urlString = url;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
        this.trustStore = trustStore;
    }

    private void setHeaders(String soapAction, SoapEnvelope envelope, HttpPost httpPost, List headers)
            throws IOException {
        // ksoap2's createRequestData serialises the envelope; the same bytes become the POST body
        // and, in debug mode, requestDump, decoded with the platform default charset.
        byte[] requestData = createRequestData(envelope);
        if (debug) {
            requestDump = new String(requestData);
        }
        ByteArrayEntity bae = new ByteArrayEntity(requestData);

        httpPost.setEntity(bae);
        httpPost.addHeader("User-Agent", "ksoap2-android/2.6.0+");

        // SOAP 1.1 and older versions carry the action in a SOAPAction header; a SOAP 1.2 request
        // gets no such header here.
        if (envelope.version != SoapEnvelope.VER12) {
            httpPost.addHeader("SOAPAction", soapAction);
            VbLog.d(LOGTAG, "SOAPAction: " + soapAction);

        }
        // Check that we don't have to use a special Content-Type for Soap 1.2
        if (envelope.version == SoapEnvelope.VER12) {
            httpPost.addHeader("Content-Type", "application/soap+xml;charset=utf-8");
        }
        else {
            httpPost.addHeader("Content-Type", "text/xml;charset=utf-8");
        }

        // Caller headers are added after the fixed ones, and addHeader appends, so a name such as
        // Content-Type can end up with two values.
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                HeaderProperty hp = (HeaderProperty) headers.get(i);
                httpPost.addHeader(hp.getKey(), hp.getValue());
            }
        }
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, (File) null);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {

        HttpResponse response;

        final HttpParams httpParameters = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

        HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        // A new client, and with it a new connection manager and SSL context, is built on every
        // call and replaces the previous one in the field.
        HttpsClient httpsClient = new HttpsClient(httpParameters, username, password, trustStore);
        // The credentials go only to the host and port of the service URL.
        URI uri = URI.create(this.urlString);
        httpsClient.setAuthScope(new AuthScope(uri.getHost(), uri.getPort()));
        client = httpsClient;

        VbLog.d(LOGTAG, "urlString = " + this.urlString);

        HttpPost httpPost = new HttpPost(this.urlString);


        setHeaders(soapAction, envelope, httpPost, headers);

        response = client.execute(httpPost, localContext);

        InputStream inputStream = null;
        HttpEntity entity = response.getEntity();
        inputStream = entity.getContent();
        // Consumer order matters: the first reader drives the network read and records the bytes,
        // and each later reader gets the recorded copy, which is rewound after it reaches the end.
        // With no file and debug off, parseResponse itself is the first pass.
        if (inputStream != null) {
            //Save the network InputStream
            ReusableInputStream reusableInputStream = new ReusableInputStream(inputStream);
            if (outputFile != null) {
                // The file is overwritten rather than appended to, and it receives the raw
                // response body before parsing.
                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                copy(reusableInputStream, fileOutputStream);
                fileOutputStream.close();
            }
            if (debug) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(reusableInputStream, bos);
                responseDump = new String(bos.toByteArray());
                bos.close();
            }
            parseResponse(envelope, reusableInputStream);
        }

        // Returns every response header as a list, whatever the HTTP status, since the status is
        // never checked here.
        List headersList = null != response ? Arrays.asList(response.getAllHeaders()) : null;
        return headersList;
    }

    /**
     * Same flow as the File overload, but the body is copied into a caller-owned stream, which
     * this method leaves open.
     */
    public List call(String soapAction, SoapEnvelope envelope, List headers, OutputStream outputStream)
            throws IOException, XmlPullParserException {

        HttpResponse response;

        final HttpParams httpParameters = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

        HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        HttpsClient httpsClient = new HttpsClient(httpParameters, username, password, trustStore);
        // The credentials go only to the host and port of the service URL.
        URI uri = URI.create(this.urlString);
        httpsClient.setAuthScope(new AuthScope(uri.getHost(), uri.getPort()));
        client = httpsClient;

        VbLog.d(LOGTAG, "urlString = " + this.urlString);

        HttpPost httpPost = new HttpPost(this.urlString);

        setHeaders(soapAction, envelope, httpPost, headers);
        response = client.execute(httpPost, localContext);

        InputStream inputStream = null;
        HttpEntity entity = response.getEntity();
        inputStream = entity.getContent();
        if (inputStream != null) {
            //Save the network InputStream
            ReusableInputStream reusableInputStream = new ReusableInputStream(inputStream);
            if (outputStream != null) {
                copy(reusableInputStream, outputStream);
            }
            if (debug) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(reusableInputStream, bos);
                responseDump = new String(bos.toByteArray());
                bos.close();
            }
            parseResponse(envelope, reusableInputStream);
        }

        List headersList = null != response ? Arrays.asList(response.getAllHeaders()) : null;
        return headersList;
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        // This transport talks through HttpClient instead of ksoap2's ServiceConnection, so asking
        // for one always fails.
        throw new IOException("Not using ServiceConnection in transport");
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the byte total, so a 2500-byte
     * body read as 1024, 1024 and 452 returns 2500. The output is not closed here.
     */
    private int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Records what passes through on the first read to end of stream, then serves the recorded
     * bytes on every later read; a null buffer marks the first pass.
     */
    private class ReusableInputStream extends InputStream{

        private InputStream input;
        private ByteArrayOutputStream output;
        private ByteBuffer buffer;

        public ReusableInputStream(InputStream input) throws IOException {
            this.input = input;
            // available() only sets the starting capacity, and the ByteArrayOutputStream grows as
            // needed.
            output = new ByteArrayOutputStream(input.available());
        }

        @Override
        public int read() throws IOException {
            byte[] buffer = new byte[1];
            int read = read(buffer, 0, 1);
            // Unsigned byte value, or -1 at end of stream
            return read <= 0 ? -1 : buffer[0] & 0xFF;
        }

        @Override
        public int read(byte[] bytes) throws IOException {
            return read(bytes, 0, bytes.length);
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (buffer == null) {
                // Reads straight from the network into the caller's array, and the same range is
                // then copied into output.
                int read = input.read(bytes, offset, length);
                if (read<=0){
                    // First pass finished: keep the data for later re-reads
                    input.close();
                    input = null;
                    buffer = ByteBuffer.wrap(output.toByteArray());
                    output = null;
                    return -1;
                }
                else {
                    output.write(bytes, offset, read);
                }
                return read;
            } else {
                // Second and later passes get at most length bytes from the recorded copy: a
                // 1024-byte request with 300 bytes remaining returns 300, and the next one returns
                // -1.
                int len = Math.min(length, buffer.remaining());
                if (len<=0) {
                    // Rewind so the next reader starts from the beginning
                    buffer.flip();
                    return -1;
                }
                buffer.get(bytes, offset, len);
                return len;
            }
        }
    }

}
