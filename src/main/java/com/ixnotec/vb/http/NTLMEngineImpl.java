/*
 * Reaches HttpClient's package-private NTLM engine by reflection, once, at construction. Both
 * message calls are then forwarded to it with their arguments unchanged.
 */
package com.ixnotec.vb.http;

import java.lang.reflect.Constructor;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * The NTLM engine of HttpsClient's NTLM scheme. It hands the messages on to HttpClient's own NTLM
 * engine, which that library keeps package-private.
 */
final class NTLMEngineImpl implements NTLMEngine {

    private final NTLMEngine engine;

    NTLMEngineImpl() {
        try {
            // The class is loaded by name and its no-argument constructor is opened with
            // setAccessible, because package-private access blocks construction from this package.
            Constructor<?> constructor = Class.forName("org.apache.http.impl.auth.NTLMEngineImpl").getDeclaredConstructor();
            constructor.setAccessible(true);
            this.engine = (NTLMEngine) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // A reflective failure, such as the class being absent, is rethrown unchecked, so
            // construction fails instead of leaving the engine null.
            throw new IllegalStateException("HttpClient's NTLM engine is not available", e);
        }
    }

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return engine.generateType1Msg(domain, workstation);
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation,
            String challenge) throws NTLMEngineException {
        return engine.generateType3Msg(username, password, domain, workstation, challenge);
    }
}
