/*
 * Builds an NSSResponse from the top-level JSON reply. Scalar members are read as strings when
 * they are present. Factors and the decision are handed to the Gson context, so the registered
 * adapters apply to them. ExtraData pairs are copied into the response's extras before the
 * remaining setters are called.
 */
package com.ixnotec.vb.nssclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Response JSON Deserializer
 */
class NSSResponseDeserializer implements JsonDeserializer<NSSResponse> {

    @Override
    public NSSResponse deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        String responseType = null;
        String responseCode = null;
        String responseStatus = null;
        String sessionId = null;
        String serverAddress = null;
        // Reason defaults to Undefined rather than null, so a reply without a Reason member still
        // reports a reason.
        String reason = "Undefined";


        JsonObject response = element.getAsJsonObject();

        if( response.get("ResponseType") != null ){
            responseType = response.get("ResponseType").getAsString();
        }

        if( response.get("ResponseCode") != null ){
            responseCode = response.get("ResponseCode").getAsString();
        }

        if( response.get("ResponseStatus") != null ){
            responseStatus = response.get("ResponseStatus").getAsString();
        }

        if( response.get("Reason") != null ){
            reason = response.get("Reason").getAsString();
        }

        if( response.get("SessionId") != null ){
            sessionId = response.get("SessionId").getAsString();
        }

        if( response.get("ServerAddress") != null ){
            serverAddress = response.get("ServerAddress").getAsString();
        }

        // Each Factors element passes through the registered NSSFactorDeserializer. DecisionResult
        // is filled by reflection through SessionDecision's SerializedName fields.
        NSSFactor[] factors = jsonDeserializationContext.deserialize(response.get("Factors"), NSSFactor[].class);
        SessionDecision decision = jsonDeserializationContext.deserialize(response.get("DecisionResult"), SessionDecision.class);

        NSSResponse result = new NSSResponse();

        // A status is built only when ResponseType is present. ResponseCode must then be a decimal
        // string, so "200" gives 200. ResponseType must match a constant exactly: "OK" works, but
        // "ok" makes valueOf throw IllegalArgumentException.
        if( responseType != null ){
            result.setResponseStatus(
                    new ResponseStatus(
                            ResponseStatus.ResponseType.valueOf(responseType),
                            Integer.parseInt(responseCode),
                            responseStatus )
            );
        }


        // Each entry is an object with string Key and Value members; when a key repeats, the last
        // value is kept.
        if( response.get("ExtraData") != null ){
            JsonArray jsonArray = response.getAsJsonArray("ExtraData");

            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject extraEntry = jsonArray.get(i).getAsJsonObject();
                    String key = extraEntry.get("Key").getAsString();
                    String value = extraEntry.get("Value").getAsString();
                    result.addExtra(key, value);
                }
            }
        }

        result.setSessionId(sessionId);
        result.setServerAddress(serverAddress);
        result.setFactors(factors);
        result.setSessionDecision(decision);
        result.setReason(reason);


        return result;
    }
}
