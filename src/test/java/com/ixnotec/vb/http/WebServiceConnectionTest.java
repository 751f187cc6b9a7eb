/*
 * Robolectric tests of the SOAP connection. One calls an operation on a stub server over HTTP and
 * checks the structure of the reply. The other builds the reply from a file that holds a SOAP
 * envelope.
 */
package com.ixnotec.vb.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import nssstub.NssServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static PropertyInfo property(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return info;
    }

    @Test
    public void invokeMethodOverHttpGetsTheServiceReply() throws Exception {
        NssServer server = new NssServer(0, "agent", "s3cret").start();
        try {
            // The service URL is read from the running stub rather than fixed.
            WebServiceConnection connection = new WebServiceConnection("http://tempuri.org/", server.getNeamUrl() + "/Service.svc", null, null, null);
            // The text holds a markup character, so it comes back unchanged only if it is escaped
            // on the way out and read back; the number comes back as the string "3".
            SoapObject reply = (SoapObject) connection.invokeMethod("Echo", Arrays.asList(property("text", "a < b"), property("count", 3)));
            assertEquals("EchoResponse", reply.getName());
            SoapObject result = (SoapObject) reply.getProperty("EchoResult");
            assertEquals("a < b", result.getProperty("text"));
            assertEquals("3", result.getProperty("count"));
        } finally {
            // The stub is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void invokeMethodReadsTheReplyFromAFile() throws Exception {
        File file = folder.newFile("reply.xml");
        Files.write(file.toPath(), ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GetDataResponse xmlns=\"urn:svc\"><GetDataResult>42</GetDataResult></GetDataResponse></s:Body></s:Envelope>").getBytes("UTF-8"));
        // With an empty property list, the reply read from the file gives its result as the string
        // "42".
        SoapObject reply = (SoapObject) new WebServiceConnection(file).invokeMethod("GetData", Collections.<PropertyInfo>emptyList());
        assertEquals("42", reply.getProperty("GetDataResult"));
    }
}
