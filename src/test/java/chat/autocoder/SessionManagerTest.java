/*
 * A SessionManager given the id "session-42" must resume that session on every call. The check
 * covers query, quickQuery and jsonQuery in turn, through the session line and the id the json
 * response reports.
 */
package chat.autocoder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionManagerTest {

    @Test
    void laterTurnsContinueTheResumedSession() throws Exception {
        SessionManager session = new SessionManager(new AutoCoderClient(), "session-42");
        assertTrue(AutoCoderClientTest.texts(session.query("first", null)).get(0).startsWith("Session session-42,"));
        assertTrue(session.quickQuery("second", null).startsWith("Session session-42,"));
        assertEquals("session-42", session.jsonQuery("third", null).getSessionId());
    }
}
