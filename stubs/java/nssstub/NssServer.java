/*
 * Stand-in for the NSS biometric server (and its Keycloak-style NEAM token service), which can't
 * be reached from here. A small working replacement on the JDK's HTTP server for what NSSClient,
 * NEAMClient and WebServiceConnection call:
 *
 *   POST /api/GetFactors, /api/Verify, /api/Enroll, /api/Unenroll, /api/EndSession,
 *        /api/DeleteSpeaker, /api/GetMultiApplicationData, /api/SetMultiApplicationData
 *   POST /auth/realms/{realm}/protocol/openid-connect/token and .../logout
 *   POST any other path: a SOAP 1.1 call, answered by echoing the method's parameters.
 *
 * Each /api call must carry the Nss-Authorization header: Base64 of {"Type":"Basic"|"Integrated",
 * "Username","Password"} matching the server's user, or {"Type":"KeycloakOpenID","Token"} with a
 * token this server issued; anything else gets HTTP 401. State is kept in memory: sessions,
 * speakers with their voiceprint and application data. A voiceprint is the average log energy of
 * the enrolled audio in 16 frequency bands; Verify scores the sent audio by the correlation of its
 * bands with the enrolled ones (0 to 100) and decides Match at MATCH_SCORE or above.
 *
 * Run: java -cp target/classes nssstub.NssServer [port] [username] [password]
 */
package nssstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class NssServer {

    public static final String VOICE = "VerifyVoiceprint";
    public static final String PASSWORD = "Password_Execute_Ext";
    public static final float MATCH_SCORE = 80f;
    private static final int BANDS = 16;
    private static final int FRAME = 512;
    private static final long TOKEN_SECONDS = 300;

    private static final class Session {
        final String speakerId;
        boolean passwordVerified;

        Session(String speakerId) {
            this.speakerId = speakerId;
        }
    }

    private static final class Speaker {
        volatile double[] voiceprint;
        final Map<String, String> applicationData = new LinkedHashMap<String, String>();
    }

    private final String username;
    private final String password;
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Speaker> speakers = new ConcurrentHashMap<String, Speaker>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<String, Long>();

    /** Listens on localhost at the port (0 picks a free one) for the given user. */
    public NssServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public NssServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL to give NSSClient, e.g. http://127.0.0.1:8089/Middleware/MiddlewareService.svc */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Middleware/MiddlewareService.svc";
    }

    /** The base URL of the token service, as NEAMClient takes it. */
    public String getNeamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        NssServer server = new NssServer(port, args.length > 1 ? args[1] : "<AUTH_USERNAME>",
                args.length > 2 ? args[2] : "<AUTH_PASSWORD>").start();
        System.out.println("NSS server replacement at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.contains("/protocol/openid-connect/")) {
                handleToken(exchange, path, body);
            } else if (path.contains("/api/")) {
                if (!authorized(exchange.getRequestHeaders().getFirst("Nss-Authorization"))) {
                    send(exchange, 401, error(401, "Invalid credentials").toString(), "application/json");
                    return;
                }
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonObject reply = handleApi(path.substring(path.lastIndexOf("/api/") + 5), request);
                send(exchange, 200, reply.toString(), "application/json");
            } else {
                send(exchange, 200, soapEcho(body), "text/xml; charset=utf-8");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())).toString(), "application/json");
        }
    }

    // ---- authentication

    private boolean authorized(String header) {
        if (header == null) return false;
        JsonObject auth;
        try {
            auth = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(header), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        String type = text(auth, "Type");
        if ("Basic".equals(type) || "Integrated".equals(type)) {
            return username.equals(text(auth, "Username")) && password.equals(text(auth, "Password"));
        }
        if ("KeycloakOpenID".equals(type)) {
            Long expiry = accessTokens.get(String.valueOf(text(auth, "Token")));
            return expiry != null && expiry > System.currentTimeMillis();
        }
        return false;
    }

    private void handleToken(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (path.endsWith("/logout")) {
            refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            send(exchange, 204, "", "application/json");
            return;
        }
        boolean granted;
        if ("refresh_token".equals(form.get("grant_type"))) {
            Long expiry = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            granted = expiry != null && expiry > System.currentTimeMillis();
        } else {
            // Only the password grant for the server's own user is accepted, and client_id is
            // never read. Keycloak's token endpoint, by contrast, requires the client to be named.
            granted = "password".equals(form.get("grant_type"))
                    && username.equals(form.get("username")) && password.equals(form.get("password"));
        }
        if (!granted) {
            send(exchange, 401, error(401, "invalid_grant").toString(), "application/json");
            return;
        }
        // Tokens here are random UUIDs checked against expiry times held in memory. Keycloak
        // instead issues signed JWTs that carry their own expiry.
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        accessTokens.put(access, now + TOKEN_SECONDS * 1000);
        refreshTokens.put(refresh, now + 2 * TOKEN_SECONDS * 1000);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("expires_in", TOKEN_SECONDS);
        token.addProperty("refresh_token", refresh);
        token.addProperty("refresh_expires_in", 2 * TOKEN_SECONDS);
        send(exchange, 200, token.toString(), "application/json");
    }

    // ---- the biometric API

    private JsonObject handleApi(String api, JsonObject request) {
        String sessionId = text(request, "SessionId");
        if ("GetFactors".equals(api)) {
            String speakerId = text(request, "SpeakerId");
            if (speakerId == null || speakerId.isEmpty()) return response("Error", 400, "Error", "SpeakerId is missing", null, null);
            Session session = sessionId != null ? sessions.get(sessionId) : null;
            if (session == null) {
                sessionId = UUID.randomUUID().toString();
                session = new Session(speakerId);
                sessions.put(sessionId, session);
            }
            return factorsResponse("Incomplete", sessionId, session);
        }
        Session session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null) return response("Error", 404, "Error", "Invalid session id", sessionId, null);

        if ("EndSession".equals(api)) {
            sessions.remove(sessionId);
            return response("OK", 200, "Closed", "Success", sessionId, null);
        }
        if ("GetMultiApplicationData".equals(api) || "SetMultiApplicationData".equals(api)) {
            Speaker speaker = speakers.computeIfAbsent(text(request, "ObjectId"), id -> new Speaker());
            JsonObject reply = new JsonObject();
            reply.addProperty("ObjectId", text(request, "ObjectId"));
            reply.addProperty("ObjectType", text(request, "ObjectType"));
            JsonArray attributes = new JsonArray();
            synchronized (speaker) {
                if ("SetMultiApplicationData".equals(api)) {
                    for (JsonElement attribute : request.getAsJsonArray("Attributes")) {
                        speaker.applicationData.put(text(attribute.getAsJsonObject(), "Key"), text(attribute.getAsJsonObject(), "Value"));
                    }
                } else {
                    for (JsonElement name : request.getAsJsonArray("AttributeNames")) {
                        String value = speaker.applicationData.get(name.getAsString());
                        if (value != null) attributes.add(keyValue(name.getAsString(), value));
                    }
                }
            }
            reply.add("Attributes", attributes);
            reply.addProperty("Reason", "Success");
            return reply;
        }
        String speakerId = text(request, "SpeakerId");
        if (!session.speakerId.equals(speakerId)) return response("Error", 403, "Error", "Speaker does not match the session", sessionId, null);
        if ("DeleteSpeaker".equals(api)) {
            speakers.remove(speakerId);
            return response("OK", 200, "Deleted", "Success", sessionId, null);
        }

        JsonObject factor = request.has("Factor") ? request.getAsJsonObject("Factor") : new JsonObject();
        String factorName = text(factor, "FactorName");
        JsonObject data = factorData(factor);
        Speaker speaker = speakers.computeIfAbsent(speakerId, id -> new Speaker());
        if ("Unenroll".equals(api)) {
            speaker.voiceprint = null;
            return factorsResponse("OK", sessionId, session);
        }
        if (PASSWORD.equals(factorName) && "Verify".equals(api)) {
            String given = text(data, "Password");
            session.passwordVerified = given != null && !given.isEmpty();
            return factorsResponse(session.passwordVerified ? "Incomplete" : "Retry", sessionId, session);
        }
        if (!VOICE.equals(factorName)) return response("Error", 400, "Error", "Unknown factor " + factorName, sessionId, null);

        double[] bands = voiceprint(text(data, "Audio"));
        if (bands == null) return factorsResponse("Retry", 422, sessionId, session, "No audio", null);
        if ("Enroll".equals(api)) {
            speaker.voiceprint = bands;
            return factorsResponse("OK", sessionId, session);
        }
        if ("Verify".equals(api)) {
            double[] enrolled = speaker.voiceprint;
            if (enrolled == null) return factorsResponse("Error", 409, sessionId, session, "Voiceprint not enrolled", null);
            float score = score(enrolled, bands);
            boolean match = score >= MATCH_SCORE;
            JsonObject decision = new JsonObject();
            decision.addProperty("AuthenticationDecision", match ? "Match" : "Mismatch");
            decision.addProperty("AuthenticationScore", score);
            decision.addProperty("RiskDecision", match ? "Low" : "High");
            decision.addProperty("RiskScore", 100 - score);
            return factorsResponse(match ? "OK" : "Retry", 200, sessionId, session, match ? "Match" : "Mismatch", decision);
        }
        return response("Error", 404, "Error", "Unknown call " + api, sessionId, null);
    }

    private JsonObject factorsResponse(String type, String sessionId, Session session) {
        return factorsResponse(type, 200, sessionId, session, "Success", null);
    }

    private JsonObject factorsResponse(String type, int code, String sessionId, Session session, String reason, JsonObject decision) {
        Speaker speaker = speakers.get(session.speakerId);
        String voiceStatus = speaker != null && speaker.voiceprint != null ? "Ready" : "NotReady";
        JsonArray factors = new JsonArray();
        factors.add(factor(PASSWORD, session.passwordVerified ? "Verified" : "NotReady", false, null));
        JsonObject voice = factor(VOICE, voiceStatus, true, "voice");
        JsonArray extra = new JsonArray();
        extra.add(keyValue("PromptText", "My voice is my password"));
        voice.add("ExtraData", extra);
        factors.add(voice);
        JsonObject reply = response(type, code, voiceStatus, reason, sessionId, decision);
        reply.add("Factors", factors);
        return reply;
    }

    private static JsonObject factor(String name, String status, boolean requiresEnrollment, String profileTag) {
        JsonObject factor = new JsonObject();
        factor.addProperty("FactorName", name);
        factor.addProperty("FactorStatus", status);
        factor.addProperty("RequiresEnrollment", requiresEnrollment);
        factor.add("ProfileTag", profileTag != null ? new com.google.gson.JsonPrimitive(profileTag) : JsonNull.INSTANCE);
        factor.add("ExtraData", JsonNull.INSTANCE);
        return factor;
    }

    private static JsonObject response(String type, int code, String status, String reason, String sessionId, JsonObject decision) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ResponseType", type);
        reply.addProperty("ResponseCode", code);
        reply.addProperty("ResponseStatus", status);
        reply.addProperty("Reason", reason);
        reply.addProperty("SessionId", sessionId);
        reply.add("Factors", new JsonArray());
        if (decision == null) {
            decision = new JsonObject();
            decision.addProperty("AuthenticationDecision", "NotSet");
            decision.addProperty("AuthenticationScore", 0);
            decision.addProperty("RiskDecision", "NotSet");
            decision.addProperty("RiskScore", 0);
        }
        reply.add("DecisionResult", decision);
        return reply;
    }

    private static JsonObject error(int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorText", text);
        return error;
    }

    private static JsonObject keyValue(String key, String value) {
        JsonObject pair = new JsonObject();
        pair.addProperty("Key", key);
        pair.addProperty("Value", value);
        return pair;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** FactorData is Base64 of a JSON object. */
    private static JsonObject factorData(JsonObject factor) {
        String data = text(factor, "FactorData");
        if (data == null) return new JsonObject();
        return JsonParser.parseString(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- voiceprints

    /**
     * Average log energy per band of the audio (Base64 of a WAV file or of raw 16-bit little-endian
     * PCM), or null when it holds less than one frame.
     */
    static double[] voiceprint(String audioBase64) {
        if (audioBase64 == null) return null;
        byte[] bytes = Base64.getMimeDecoder().decode(audioBase64);
        int offset = bytes.length > 44 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' ? 44 : 0;
        int count = (bytes.length - offset) / 2;
        if (count < FRAME) return null;
        double[] samples = new double[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) ((bytes[offset + 2 * i] & 0xff) | (bytes[offset + 2 * i + 1] << 8));
        }
        double[] bands = new double[BANDS];
        int frames = 0;
        for (int start = 0; start + FRAME <= count; start += FRAME) {
            double frameEnergy = 0;
            double[] energy = new double[BANDS];
            for (int band = 0; band < BANDS; band++) {
                // one DFT bin at the band's centre, over the frame
                double frequency = (band + 0.5) * (FRAME / 2.0) / BANDS;
                double re = 0, im = 0;
                for (int n = 0; n < FRAME; n++) {
                    double angle = 2 * Math.PI * frequency * n / FRAME;
                    re += samples[start + n] * Math.cos(angle);
                    im -= samples[start + n] * Math.sin(angle);
                }
                energy[band] = re * re + im * im;
                frameEnergy += energy[band];
            }
            if (frameEnergy <= 0) continue;
            for (int band = 0; band < BANDS; band++) {
                bands[band] += Math.log10(1e-9 + energy[band] / frameEnergy);
            }
            frames++;
        }
        if (frames == 0) return null;
        for (int band = 0; band < BANDS; band++) bands[band] /= frames;
        return bands;
    }

    /** Correlation of two band profiles, mapped from [-1, 1] to [0, 100]. */
    static float score(double[] a, double[] b) {
        double meanA = 0, meanB = 0;
        for (int i = 0; i < BANDS; i++) {
            meanA += a[i] / BANDS;
            meanB += b[i] / BANDS;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < BANDS; i++) {
            ab += (a[i] - meanA) * (b[i] - meanB);
            aa += (a[i] - meanA) * (a[i] - meanA);
            bb += (b[i] - meanB) * (b[i] - meanB);
        }
        double correlation = aa > 0 && bb > 0 ? ab / Math.sqrt(aa * bb) : 0;
        return (float) (50 * (correlation + 1));
    }

    // ---- SOAP

    /** Answers <Method>...params...</Method> with <MethodResponse><MethodResult>...params...</...>. */
    private static String soapEcho(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element soapBody = (Element) document.getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(soapBody);
            String method = call.getLocalName(), namespace = call.getNamespaceURI() != null ? call.getNamespaceURI() : "";
            StringBuilder result = new StringBuilder();
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    String name = child.getLocalName();
                    result.append('<').append(name).append('>').append(escape(child.getTextContent())).append("</").append(name).append('>');
                }
            }
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<" + method + "Response xmlns=\"" + escape(namespace) + "\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response></s:Body></s:Envelope>";
        } catch (Exception e) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></s:Fault></s:Body></s:Envelope>";
        }
    }

    private static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) return (Element) child;
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
