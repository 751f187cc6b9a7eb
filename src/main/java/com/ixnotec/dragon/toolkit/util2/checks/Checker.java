package com.ixnotec.dragon.toolkit.util2.checks;

/**
 * Argument checks.
 */
public final class Checker {

    private Checker() {
    }

    /**
     * Throws IllegalArgumentException when the condition is false.
     *
     * @param name the argument's name
     * @param requirement what the argument must be, e.g. "valid"
     * @param condition the result of the check
     */
    public static void checkArg(String name, String requirement, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(name + " must be " + requirement);
        }
    }
}
