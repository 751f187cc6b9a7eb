/*
 * Robolectric tests of the NSS client against a stub server; each test gets a new server and
 * client, and the server is stopped after it. Each test sets one way of authenticating and checks
 * that a session opens and closes. It then sets a wrong password and expects a 401 refusal. The
 * basic-authentication test also stores, reads and deletes speaker data.
 */
package com.ixnotec.vb.nssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nssstub.NssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSSClientTest {

    private NssServer server;
    private NSSClient client;

    @Before
    public void start() throws Exception {
        server = new NssServer(0, "agent", "s3cret").start();
        client = new NSSClient(server.getUrl(), "voiceid_app_en", null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens a session and checks its id, its status of 200, and that the second factor is a voice
     * factor not yet ready; then ends the session and expects OK.
     */
    private void assertSessionOpens() throws NSSException {
        NSSResponse response = client.startSession("carol", NSSClient.AuthenticationLevel.Low, null);
        assertNotNull(response.getSessionId());
        assertEquals(200, response.getResponseStatus().getResponseCode());
        NSSFactor voice = response.getFactors()[1];
        assertTrue(voice instanceof NSSVoiceBioFactor);
        assertEquals(NSSFactor.Status.NotReady, voice.getStatus());
        assertEquals(ResponseStatus.ResponseType.OK, client.endSession(response.getSessionId()).getResponseStatus().getResponseType());
    }

    private void assertRefused() {
        try {
            client.startSession("carol", NSSClient.AuthenticationLevel.Low, null);
            // Reached only if no exception was thrown; a refusal must carry error code 401.
            fail("a wrong password must be refused");
        } catch (NSSException e) {
            assertEquals(401, e.getErrorCode());
        }
    }

    @Test
    public void basicAuthenticationOpensSessionsAndKeepsApplicationData() throws Exception {
        client.setBasicAuthentication("agent", "s3cret");
        assertSessionOpens();
        // A second session, kept open for the data calls.
        String session = client.startSession("carol", NSSClient.AuthenticationLevel.Low, null).getSessionId();
        NSSApplicationData data = new NSSApplicationData("Speaker");
        data.setObjectId("carol");
        data.addAttribute(NSSApplicationData.EMAIL, "carol@example.org");
        assertTrue(client.setMultiApplicationData(session, data));
        NSSApplicationData read = client.getMultiApplicationData(session, "carol", NSSClient.ObjectType.Speaker, new String[] { NSSApplicationData.EMAIL });
        assertEquals("carol@example.org", read.getAttribute(NSSApplicationData.EMAIL));
        // After the speaker is deleted, the attribute reads back as null.
        client.deleteSpeaker("carol", session);
        read = client.getMultiApplicationData(session, "carol", NSSClient.ObjectType.Speaker, new String[] { NSSApplicationData.EMAIL });
        assertEquals(null, read.getAttribute(NSSApplicationData.EMAIL));
        // a server may send the object id as a number
        assertEquals("42", NSSApplicationData.fromJSON("{\"ObjectType\":\"Speaker\",\"ObjectId\":42}").getObjectId());

        // The same client, with its password changed, must now be refused.
        client.setBasicAuthentication("agent", "wrong");
        assertRefused();
    }

    @Test
    public void integratedAuthenticationChecksThePassword() throws Exception {
        client.setIntegratedAuthentication("CORP", "agent", "s3cret");
        assertSessionOpens();
        client.setIntegratedAuthentication("CORP", "agent", "wrong");
        assertRefused();
    }

    @Test
    public void neamAuthenticationUsesTheIssuedToken() throws Exception {
        // The token is issued through the stub's NEAM URL for the given names and credentials; a
        // wrong password must be refused.
        client.setNEAMAuthentication(server.getNeamUrl(), "voiceid", "biometrics", "agent", "s3cret");
        assertSessionOpens();
        client.setNEAMAuthentication(server.getNeamUrl(), "voiceid", "biometrics", "agent", "wrong");
        assertRefused();
    }
}
