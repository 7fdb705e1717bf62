/*
 * Stamps an outgoing request with the ts, apikey and hash query parameters that Utility.hash
 * builds from the session's key pair, and adds a gzip/deflate Accept-Encoding header.
 */
package com.ellefen.marvel.connection;

import com.ellefen.common.executor.Request;
import com.ellefen.common.ip.SessionContext;

import java.util.HashMap;
import java.util.Map;

public class RequestProcessor {

    public static void adjustRequest(SessionContext sessionCtx, Request request) {
        // Add authentication query parameters and headers
        Map<String, String> queryParams = request.getQueryParams();
        Map<String, String> ipCustomProperties = sessionCtx.getIPCustomProperties();
        // Utility.hash draws a new random ts on every call, so each request gets its own hash.
        Map<String, String> hashMap = Utility.hash(ipCustomProperties.get("PRIVATEKEY"), ipCustomProperties.get("PUBLICKEY"));

        queryParams.put("ts", hashMap.get("ts") );
        queryParams.put("apikey", hashMap.get("apikey"));
        queryParams.put("hash", hashMap.get("hash"));

        Map<String, String> headers = request.getHeaders();
        // A null header map is replaced by a new one, and setHeaders writes the map back so the
        // request holds it.
        if(null == headers) {
            headers = new HashMap<String, String>();
        }

        headers.put("Accept-Encoding", "gzip,deflate");

        request.setHeaders(headers);
    }

}
