/*
 * Holds the last outcome of a module call: resolve stores the value, and each reject overload
 * stores one text. That text is the message if one is passed, otherwise the code if one is passed,
 * otherwise the throwable's message. Neither field is ever cleared.
 */
package com.ixnotec.vb.voiceid;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** What JavaScript gets back from a module call: the resolved value or the rejection's text. */
final class JsPromise implements Promise {
    Object value;
    String rejection;

    public void resolve(Object value) { this.value = value; }
    public void reject(String message) { rejection = message; }
    public void reject(String code, String message) { rejection = message; }
    /**
     * With a code and a throwable but no message, the code is kept rather than the throwable's
     * message.
     */
    public void reject(String code, Throwable e) { rejection = code; }
    public void reject(String code, String message, Throwable e) { rejection = message; }
    public void reject(Throwable e) { rejection = e.getMessage(); }
    public void reject(Throwable e, WritableMap map) { rejection = e.getMessage(); }
    public void reject(String code, WritableMap map) { rejection = code; }
    public void reject(String code, Throwable e, WritableMap map) { rejection = code; }
    public void reject(String code, String message, WritableMap map) { rejection = message; }
    public void reject(String code, String message, Throwable e, WritableMap map) { rejection = message; }
}
