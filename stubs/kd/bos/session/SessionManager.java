// Stand-in of the host platform: the CSRF ticket of a session, derived from the session id.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    public static String getCSRFTokenValue(String sessionId) {
        return UUID.nameUUIDFromBytes(String.valueOf(sessionId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
