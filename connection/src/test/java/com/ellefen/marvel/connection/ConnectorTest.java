/*
 * These tests check that ConnectionHelper.connect rejects sessions lacking either key and that
 * RequestProcessor.adjustRequest signs a request. The signature is checked by recomputing the
 * expected hash here from the timestamp the request carries, including when many threads sign at
 * once.
 */
package com.ellefen.marvel.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.ellefen.common.executor.Request;
import com.ellefen.common.ip.SessionContext;

class ConnectorTest {

    /**
     * Arguments alternate between key and value and become the session's custom properties.
     */
    private static SessionContext session(String... keyValues) {
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put(keyValues[i], keyValues[i + 1]);
        }
        SessionContext sessionCtx = new SessionContext();
        sessionCtx.setIPCustomProperties(properties);
        return sessionCtx;
    }

    /**
     * The expected hash is the MD5 digest of timestamp, private key and public key in UTF-8,
     * written as lowercase hex. Signum 1 keeps the BigInteger non-negative, and %032x restores the
     * leading zeros that BigInteger drops, so the result is always 32 digits.
     */
    private static String expectedHash(String ts) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((ts + "priv" + "pub").getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    void connectNeedsBothKeys() throws Exception {
        new ConnectionHelper().connect(session("PRIVATEKEY", "priv", "PUBLICKEY", "pub"));
        // A session with only the public key and a session with no keys must both fail with the
        // same message.
        for (SessionContext sessionCtx : new SessionContext[] { session("PUBLICKEY", "pub"), session() }) {
            Exception e = assertThrows(Exception.class, () -> new ConnectionHelper().connect(sessionCtx));
            assertEquals("Either Private Key or Public Key information is missing", e.getMessage());
        }
    }

    @Test
    void adjustRequestSignsAndKeepsWhatTheRequestHeld() throws Exception {
        Request request = new Request();
        request.getQueryParams().put("limit", "10");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        request.setHeaders(headers);

        RequestProcessor.adjustRequest(session("PRIVATEKEY", "priv", "PUBLICKEY", "pub"), request);

        Map<String, String> query = request.getQueryParams();
        // The timestamp is read back from the request, so the test needs no fixed clock.
        assertEquals(expectedHash(query.get("ts")), query.get("hash"));
        assertEquals("pub", query.get("apikey"));
        assertEquals("10", query.get("limit"));
        // The four entries are limit, ts, apikey and hash, so signing must add nothing else and
        // remove nothing.
        assertEquals(4, query.size());
        // Headers set before signing are kept, and Accept-Encoding is added next to them.
        assertEquals("application/json", request.getHeaders().get("Accept"));
        assertEquals("gzip,deflate", request.getHeaders().get("Accept-Encoding"));
    }

    @Test
    void adjustRequestSignsRequestsFromSeveralThreads() throws Exception {
        List<Callable<Request>> tasks = new ArrayList<Callable<Request>>();
        // 1000 signings spread over 4 threads would expose shared mutable state in the signing
        // code as a hash that does not match its own timestamp.
        for (int i = 0; i < 1000; i++) {
            tasks.add(() -> {
                Request request = new Request();
                RequestProcessor.adjustRequest(session("PRIVATEKEY", "priv", "PUBLICKEY", "pub"), request);
                return request;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // invokeAll waits for every task, and get rethrows any failure from a task as an
            // ExecutionException.
            for (Future<Request> signed : pool.invokeAll(tasks)) {
                Map<String, String> query = signed.get().getQueryParams();
                assertEquals(expectedHash(query.get("ts")), query.get("hash"));
            }
        } finally {
            pool.shutdown();
        }
    }
}
