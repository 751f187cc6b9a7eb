/*
 * Exposes one static entry point per service operation; each one builds a fresh task object from
 * its arguments and returns the JSONObject that task produces. The tasks share session state kept
 * statically in NssTaskUtils. startSession must succeed before enroll, verify, unenroll or
 * endSession can find a session id, and a successful endSession clears that state. startSession,
 * endSession and unenroll return null when the service throws an NSSException.
 */
package com.ixnotec.vb.voiceid.nss;

import com.ixnotec.vb.voiceid.nss.tasks.NssEndSessionTask;
import com.ixnotec.vb.voiceid.nss.tasks.NssEnrollTask;
import com.ixnotec.vb.voiceid.nss.tasks.NssStartSessionTask;
import com.ixnotec.vb.voiceid.nss.tasks.NssUnenrollTask;
import com.ixnotec.vb.voiceid.nss.tasks.NssVerifyTask;

import org.json.JSONObject;

/**
 * Handles Nss function calls
 */
public final class NssClient {

    public static JSONObject startSession(String username, boolean forEnroll) {
        NssStartSessionTask nssStartSessionTask = new NssStartSessionTask(username, forEnroll);
        return nssStartSessionTask.startSession();
    }

    public static JSONObject endSession() {
        NssEndSessionTask nssEndSessionTask = new NssEndSessionTask();
        return nssEndSessionTask.endSession();
    }

    public static JSONObject enroll(String username, String audio) {
        NssEnrollTask nssEnrollTask = new NssEnrollTask(username, audio);
        return nssEnrollTask.enroll();
    }

    public static JSONObject verify(String username, String audio) {
        NssVerifyTask nssVerifyTask = new NssVerifyTask(username, audio);
        return nssVerifyTask.verify();
    }

    public static JSONObject unenroll(String username) {
        NssUnenrollTask nssUnenrollTask = new NssUnenrollTask(username);
        return nssUnenrollTask.unenroll();
    }
}
