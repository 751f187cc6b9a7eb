/*
 * Lets a caller invoke a SOAP method by name with a list of parameters and get back the parsed
 * response body through ksoap2. Each invokeMethod builds a SoapObject under the stored namespace,
 * puts it in a SOAP 1.1 envelope and runs it through a transport. makeCall picks
 * CertificatePinningHttpTransport for network use, or FileResponseTransport when the connection
 * was built with a File. The SOAP action sent is the namespace followed directly by the method
 * name.
 */
package com.ixnotec.vb.http;

import com.ixnotec.vb.VbLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceConnection {

    private static final String LOGTAG = "WebServiceConnection";
    private static final int HTTP_TIMEOUT = 60000;
    private File file = null;

    private String m_strNamespace = null;
    private String m_strUrl = null;
    private String m_strUsername = null;
    private String m_strPassword = null;
    private KeyStore trustStore;

    /**
     * Namespace, URL, credentials and trust store all stay null in this mode.
     */
    public WebServiceConnection(File file) {
        this.file = file;
    }

    /**
     * Constructor
     * 
     * @param strNamespace
     *            The namespace to use for the SOAP call
     * @param strUrl
     *            The URL for the SOAP call
     * @param strUsername
     *            The username for the SOAP call
     * @param strPassword
     *            The password for the SOAP call
     * @param trustStore
     *            The pinned trust store for the SOAP call
     */
    public WebServiceConnection(String strNamespace, String strUrl, String strUsername, String strPassword, KeyStore trustStore) {
        m_strNamespace = strNamespace;
        m_strUrl = strUrl;
        m_strUsername = strUsername;
        m_strPassword = strPassword;
        this.trustStore = trustStore;
    }

    /**
     * Executes the SOAP call
     * 
     * @param strMethodName
     * @param parameters
     * @return The return of the SOAP call
     * @throws XmlPullParserException
     *             If the SOAP response cannot be parsed
     * @throws IOException
     *             If the response cannot be processed
     */
    public Object invokeMethod(String strMethodName, List<PropertyInfo> parameters) throws IOException,XmlPullParserException {
        SoapObject request = getSoapRequest(strMethodName, parameters);
        SoapSerializationEnvelope envelope = getEnvelope(request);
        return makeCall(envelope, strMethodName);
    }

    public Object invokeMethod(String strMethodName, List<PropertyInfo> parameters, File outputFile) throws IOException,XmlPullParserException {
        SoapObject request = getSoapRequest(strMethodName, parameters);
        SoapSerializationEnvelope envelope = getEnvelope(request);
        return makeCall(envelope, strMethodName, outputFile);
    }

    /**
     * Unlike the other overloads, this one always sends over the network, even on a connection
     * built with a File, and copies the raw reply into outputStream before parsing.
     */
    public Object invokeMethod(String strMethodName, List<PropertyInfo> parameters,OutputStream outputStream) throws IOException,XmlPullParserException {
        SoapObject request = getSoapRequest(strMethodName, parameters);
        SoapSerializationEnvelope envelope = getEnvelope(request);

        CertificatePinningHttpTransport transport = new CertificatePinningHttpTransport(m_strUrl, HTTP_TIMEOUT, m_strUsername, m_strPassword, this.trustStore);
        // debug makes the transport keep requestDump and responseDump, which are logged after the
        // call.
        transport.debug = true;
        // The action is plain concatenation: namespace "urn:svc/" and method "GetData" give
        // "urn:svc/GetData", and a namespace without a trailing separator is joined straight to
        // the name.
        transport.call(m_strNamespace + strMethodName, envelope, null, outputStream);

        VbLog.d(LOGTAG, "Request = " + transport.requestDump);
        VbLog.d(LOGTAG, "Response = " + transport.responseDump);

        // bodyIn holds what parseResponse read from the reply, so it only has meaning after call
        // returns without throwing.
        return envelope.bodyIn;
    }
    
    private Object makeCall(SoapSerializationEnvelope envelope, String strMethodName) throws IOException, XmlPullParserException {
        return makeCall(envelope,strMethodName,null);
    }

    private Object makeCall(SoapSerializationEnvelope envelope, String strMethodName, File outputFile) throws IOException, XmlPullParserException {
        Transport transport = null;
        if (file == null) {
            transport = new CertificatePinningHttpTransport(m_strUrl, HTTP_TIMEOUT, m_strUsername, m_strPassword, this.trustStore);
            transport.debug = true;


        } else {
            // Read the response from the local file instead of the network
            transport = new FileResponseTransport(file);
        }

        // No extra HTTP headers are ever passed; outputFile may be null, in which case the reply
        // is only parsed.
        transport.call(m_strNamespace + strMethodName, envelope, null,outputFile);

        VbLog.d(LOGTAG, "Request = " + transport.requestDump);
        VbLog.d(LOGTAG, "Response = " + transport.responseDump);

        return envelope.bodyIn;
    }

    private SoapObject getSoapRequest(String strMethodName, List<PropertyInfo> parameters) {
        SoapObject soapRequest = new SoapObject(m_strNamespace, strMethodName);

        // A null parameter list yields a request with no properties, as for a method that takes no
        // arguments.
        if (parameters != null) {
            for (PropertyInfo propertyInfo : parameters) {
                soapRequest.addProperty(propertyInfo);
            }
        }

        return soapRequest;
    }

    private SoapSerializationEnvelope getEnvelope(SoapObject soapRequest) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The dotNet flag selects ksoap2's .NET-style serialisation for the request body.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        return envelope;
    }
}
