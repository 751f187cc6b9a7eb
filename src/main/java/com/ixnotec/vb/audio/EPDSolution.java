/*
 * Fixed silence durations in milliseconds and a default Options value; Options selects which class
 * AudioSourceFactory builds.
 */
package com.ixnotec.vb.audio;

public class EPDSolution {

    public static final int TD_SilenceDurationInMilliseconds = 400;

    // Silence duration between utterances (in milliseconds)
    public static final int TI_SilenceDurationInMilliseconds = 1000;

    public static final Options epdOption = Options.USE_NMT_SOLUTION;

    public enum Options {
        USE_NMT_SOLUTION,
        USE_INTERNAL_SOLUTION
    }
}
