/*
 * Checked exception reporting NEAMClient request, transport and parse failures.
 */
package com.ixnotec.vb.nssclient;

public class NEAMException extends Exception {

    public NEAMException(String message) {
        super(message);
    }
}
