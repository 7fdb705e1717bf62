// An example that does the host platform's part, on the stand-ins in stubs/: it makes a session
// from the two keys given as arguments, connects, then signs one request and prints it.
import com.ellefen.common.executor.Request;
import com.ellefen.common.ip.SessionContext;
import com.ellefen.marvel.connection.ConnectionHelper;
import com.ellefen.marvel.connection.RequestProcessor;

import java.util.HashMap;
import java.util.Map;

public class HostExample {
    public static void main(String[] args) {
        Map<String, String> customProperties = new HashMap<String, String>();
        if (args.length > 0) {
            customProperties.put("PRIVATEKEY", args[0]);
        }
        if (args.length > 1) {
            customProperties.put("PUBLICKEY", args[1]);
        }
        SessionContext sessionCtx = new SessionContext();
        sessionCtx.setIPCustomProperties(customProperties);
        try {
            new ConnectionHelper().connect(sessionCtx);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        }
        Request request = new Request();
        request.getQueryParams().put("limit", "10");
        RequestProcessor.adjustRequest(sessionCtx, request);
        System.out.println("query parameters = " + request.getQueryParams());
        System.out.println("headers = " + request.getHeaders());
    }
}
