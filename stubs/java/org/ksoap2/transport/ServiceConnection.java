/*
 * Stand-in for ksoap2's HTTP connection type (see org.ksoap2.SoapEnvelope); the project's
 * transports refuse to hand one out, so it has no members.
 */
package org.ksoap2.transport;

public interface ServiceConnection {
}
