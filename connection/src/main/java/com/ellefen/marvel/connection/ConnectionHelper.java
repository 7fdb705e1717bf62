/*
 * Checks that a session's IP custom properties hold both PRIVATEKEY and PUBLICKEY entries before
 * any connection requests are made. connect runs processCustomProperties first and throws an
 * Exception carrying the status message when the check fails, so invokeConnectionRequests is
 * reached only with both keys present.
 */
package com.ellefen.marvel.connection;

import com.ellefen.common.connection.Status;
import com.ellefen.common.ip.SessionContext;

import java.util.Map;

public class ConnectionHelper {

    public ConnectionHelper() {
    }

    public void connect(SessionContext sessionCtx) throws Exception {
        Status status;

        // Validate Connection String
        status = processCustomProperties(sessionCtx);
        if (! status.isValid()) {
            // IP Connection String is not valid
            throw new Exception(status.getMessage());
        }
        
        // Make Connection Requests
        invokeConnectionRequests(sessionCtx);
    }

    private void invokeConnectionRequests(SessionContext sessionCtx) throws Exception {
    }

    Status processCustomProperties(SessionContext sessionCtx) {
        // The status starts valid with no message and is changed only when the check fails, so a
        // passing map returns (true, null).
        Status status = new Status(true, null);
        Map<String, String> map = sessionCtx.getIPCustomProperties();
        // both keys are required; missing or empty properties are invalid
        if (map == null || map.size() == 0 || !map.containsKey("PRIVATEKEY") || !map.containsKey("PUBLICKEY")) {
            // Only the keys' presence is tested, so a key mapped to an empty string still passes.
            status.setValid(false);
            status.setMessage("Either Private Key or Public Key information is missing");
        }
        return status;
    }

}
