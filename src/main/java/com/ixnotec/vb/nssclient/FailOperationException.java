/*
 * Checked exception whose message holds the error text of a failed HTTP reply.
 */
package com.ixnotec.vb.nssclient;

class FailOperationException extends Exception {

    public FailOperationException(String message) {
        super(message);
    }
}
