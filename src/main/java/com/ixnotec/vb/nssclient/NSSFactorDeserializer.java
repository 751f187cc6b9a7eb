/*
 * Turns one JSON factor object into an NSSFactor for Gson, then swaps in a subclass instance when
 * the factor's name is a key in the supplied map. The base fields and the ExtraData pairs are read
 * onto a plain NSSFactor first. createInstance then looks up the name, builds the mapped class by
 * reflection and hands it the parsed factor through setFactor. The map is fixed at construction
 * and is shared by every call.
 */
package com.ixnotec.vb.nssclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Factor JSON Deserializer
 */
class NSSFactorDeserializer implements JsonDeserializer<NSSFactor> {

    /**
     * Maps a factor name to the fully qualified name of a class that extends NSSFactor.
     */
    Map<String, String> factorMap;

    NSSFactorDeserializer(Map<String, String> map) {

        // Rejecting null here lets createInstance call get without checking the map.
        if (map == null) {
            throw new IllegalArgumentException("map is null");
        }

        factorMap = map;
    }

    @Override
    public NSSFactor deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonObject jsonFactor = element.getAsJsonObject();

        String name = jsonFactor.get("FactorName") != JsonNull.INSTANCE ? jsonFactor.get("FactorName").getAsString() : null;
        String status = jsonFactor.get("FactorStatus") != JsonNull.INSTANCE ? jsonFactor.get("FactorStatus").getAsString() : null;

        // A JSON null counts as requiring enrollment: null gives true, false gives false and true
        // gives true.
        boolean requiredEnrollment = jsonFactor.get("RequiresEnrollment") == JsonNull.INSTANCE || jsonFactor.get("RequiresEnrollment").getAsBoolean();
        String profileTag = jsonFactor.get("ProfileTag") != JsonNull.INSTANCE ? jsonFactor.get("ProfileTag").getAsString() : null;

        NSSFactor factor = new NSSFactor();
        factor.setName(name);
        factor.setStatus(status);
        factor.setRequiresdEnrollment(requiredEnrollment);
        factor.setProfileTag(profileTag);

        // Each ExtraData entry must be an object with string Key and Value members, so
        // {"Key":"IVRInfo","Value":"x"} becomes the extra IVRInfo with the value x.
        if (jsonFactor.get("ExtraData") != JsonNull.INSTANCE) {
            JsonArray jsonArray = jsonFactor.getAsJsonArray("ExtraData");

            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject extraEntry = jsonArray.get(i).getAsJsonObject();
                    String key = extraEntry.get("Key").getAsString();
                    String value = extraEntry.get("Value").getAsString();
                    factor.addExtra(key, value);
                }
            }
        }


        return createInstance(factor);
    }

    private NSSFactor createInstance(NSSFactor factor) {
        // A name that is not in the map falls through, and the plain factor is returned.
        String name = factorMap.get(factor.getName());
        if (name != null) {
            try {
                // The mapped class must be an NSSFactor subclass with a no-argument constructor
                // that this package can reach. If reflection fails, the stack trace is printed and
                // the plain factor is returned instead.
                NSSFactor derivedFactor = (NSSFactor) Class.forName(name).newInstance();
                derivedFactor.setFactor(factor);
                return derivedFactor;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        return factor;
    }
}
