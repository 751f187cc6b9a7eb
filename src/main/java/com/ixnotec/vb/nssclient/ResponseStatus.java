/*
 * Holds the outcome category, numeric code and detail text of a reply; there are no setters, so
 * the values are fixed at construction.
 */
package com.ixnotec.vb.nssclient;

public class ResponseStatus {

    private ResponseType mType;
    private int mCode;
    private String mDetails;

    ResponseStatus(ResponseType aType, int aCode, String aDetails){
        mType = aType;
        mCode = aCode;
        mDetails = aDetails;
    }

    public ResponseType getResponseType(){
        return mType;
    }

    public int getResponseCode(){
        return mCode;
    }
    public String getResponseDetails(){
        return mDetails;
    }

    /**
     * Names must match the ResponseType text exactly, because the deserializer looks them up with
     * valueOf.
     */
    public enum ResponseType{
        OK,
        Incomplete,
        Retry,
        Error
    }
}
