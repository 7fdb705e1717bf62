// Stand-in for the host platform's Request (the real one is handed in by the host and is not available).
package com.ellefen.common.executor;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private final Map<String, String> queryParams = new HashMap<String, String>();
    private Map<String, String> headers;

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
