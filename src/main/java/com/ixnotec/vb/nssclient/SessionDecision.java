/*
 * Carries the authentication and risk outcome that Gson fills from DecisionResult through the
 * SerializedName fields. The decision strings become enum constants only when the getters are
 * called.
 */
package com.ixnotec.vb.nssclient;

import com.google.gson.annotations.SerializedName;

public class SessionDecision {

    @SerializedName("AuthenticationDecision")
    private String authDecision;
    @SerializedName("AuthenticationScore")
    private float authScore;
    @SerializedName("RiskDecision")
    private String riskDecision;
    /**
     * Scores missing from the JSON stay at 0.0.
     */
    @SerializedName("RiskScore")
    private float riskScore;

    SessionDecision(){

    }

    public AuthenticationDecision getAuthenticationDecision(){
        // valueOf needs an exact constant name: "Match" gives Match, whose getValue is 2, and an
        // unknown name throws IllegalArgumentException.
        return AuthenticationDecision.valueOf(authDecision);
    }

    public float getAuthenticationScore(){
        return authScore;
    }

    public RiskDecision getRiskDecision(){
        return RiskDecision.valueOf(riskDecision);
    }

    public float getRiskScore(){
        return riskScore;
    }

    @Override
    public String toString() {
        // For example, Match with 0.9 and Low with 2.0 prints Authentication:Match[0.9], then
        // Risk:Low[2.0] on the next line.
        String str = "Authentication:" + authDecision + "[" + authScore + "]\n";

        return str + "Risk:" + riskDecision + "[" + riskScore + "]";
    }

    public enum RiskDecision{
        NotSet(0),
        Minimal(1),
        Low(2),
        Medium(4),
        High(5),
        Failure(999);

        private final int id;

        RiskDecision(int value) {
            this.id = value;
        }

        public int getValue() {
            return id;
        }
    }

    public enum AuthenticationDecision{
        NotSet(0),
        Mismatch(1),
        Match(2),
        Failure(999);

        private final int id;

        AuthenticationDecision(int value) {
            this.id = value;
        }

        public int getValue() {
            return id;
        }
    }
}
