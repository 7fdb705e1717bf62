// Stand-in for the host platform's SessionContext (the real one is handed in by the host and is not available).
package com.ellefen.common.ip;

import java.util.Map;

public class SessionContext {
    private Map<String, String> ipCustomProperties;

    public Map<String, String> getIPCustomProperties() {
        return ipCustomProperties;
    }

    public void setIPCustomProperties(Map<String, String> ipCustomProperties) {
        this.ipCustomProperties = ipCustomProperties;
    }
}
