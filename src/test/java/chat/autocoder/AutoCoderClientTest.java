package chat.autocoder;

import chat.autocoder.models.QueryResponse;
import chat.autocoder.models.QueryResult;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoCoderClientTest {

    @Test
    void emptyPromptEndsWithTheCliOwnError() throws Exception {
        QueryResponse response = new AutoCoderClient().jsonQuery("", null);
        assertTrue(response.hasErrors());
        assertEquals("error: empty prompt", response.getErrorMessages().get(0).trim());
    }

    @Test
    void abortStopsAQueryWhileItStreams() throws Exception {
        AutoCoderClient client = new AutoCoderClient();
        assertFalse(client.isRunning());
        Stream<QueryResult> stream = client.query(String.join("\n", Collections.nCopies(100, "line")), null);
        Iterator<QueryResult> lines = stream.iterator();
        assertTrue(lines.next().asText().startsWith("Session "));
        assertTrue(client.isRunning());
        assertTrue(client.getProcessInfo().isRunning());

        assertTrue(client.abort());
        assertFalse(client.isRunning());
        assertFalse(client.getProcessInfo().isRunning());
        assertFalse(client.abortForce());
    }
}
