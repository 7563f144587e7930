/*
 * Exercises AutoCoderClient against the auto-coder.run command. As the assertions read it, each
 * reply starts with a session line naming the model and then echoes every prompt line as "Reply
 * to: <line>". Tests cover config checks, each output format, file prompts, configure, version and
 * availability probes, and aborting a running query. Prompt files go into the per-test temporary
 * directory through write, and texts turns a result stream into strings; SessionManagerTest reuses
 * texts.
 */
package chat.autocoder;

import chat.autocoder.exceptions.AutoCoderException;
import chat.autocoder.exceptions.ValidationException;
import chat.autocoder.models.ConfigResult;
import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.QueryResponse;
import chat.autocoder.models.QueryResult;
import chat.autocoder.models.SDKConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoCoderClientTest {

    /**
     * JUnit supplies a fresh directory for each test, so prompt files written here do not outlive
     * it.
     */
    @TempDir
    Path dir;

    @Test
    void createClientRejectsAnInvalidConfig() throws Exception {
        // A default client must build without error; the config constructor must then reject the
        // "xml" output format and name that value in its message.
        new AutoCoderClient();
        SDKConfig config = new SDKConfig();
        config.setDefaultOutputFormat("xml");
        AutoCoderException e = assertThrows(AutoCoderException.class, () -> new AutoCoderClient(config));
        assertTrue(e.getMessage().contains("xml"), e.getMessage());
    }

    @Test
    void queryMergesConfigAndStreamsEveryFormat() throws Exception {
        SDKConfig config = new SDKConfig();
        config.setDefaultModel("config-model");
        AutoCoderClient client = new AutoCoderClient(config);

        // With null options the config's default model is merged in, so the session line ends with
        // "model config-model" and the second line echoes the prompt.
        List<String> text = texts(client.query("hi", null));
        assertTrue(text.get(0).endsWith("model config-model"), text.get(0));
        assertEquals("Reply to: hi", text.get(1));

        QueryOptions options = new QueryOptions();
        options.setOutputFormat("stream-json");
        List<String> events = texts(client.query("hi", options));
        // In stream-json each event line is its own result; this prompt gives four, and the last
        // is the completion event.
        assertEquals(4, events.size());
        assertTrue(events.get(3).contains("\"completion\""), events.get(3));

        options.setOutputFormat("json");
        // In json the whole run is collected into a single result that is not text.
        List<QueryResult> json = client.query("hi", options).collect(Collectors.toList());
        assertEquals(1, json.size());
        assertFalse(json.get(0).isText());

        // The options object is reused, so json output stays set; the bad permission mode makes
        // query itself throw rather than the returned stream.
        options.setPermissionMode("auto");
        assertThrows(ValidationException.class, () -> client.query("hi", options));
    }

    @Test
    void quickQueryReturnsTheReplyText() throws Exception {
        // For the prompt "one\ntwo" the reply is the session line followed by one "Reply to:" line
        // per prompt line.
        String reply = new AutoCoderClient().quickQuery("one\ntwo", null);
        assertTrue(reply.endsWith("\nReply to: one\nReply to: two"), reply);

        // a verbose CLI writes more to stderr than a pipe holds while stdout is read
        QueryOptions verbose = new QueryOptions();
        verbose.setVerbose(true);
        // The prompt is one line of 100000 characters, and its echo must come back whole after the
        // verbose output.
        String longLine = String.join("", Collections.nCopies(100000, "x"));
        assertTrue(new AutoCoderClient().quickQuery(longLine, verbose).endsWith("\nReply to: " + longLine));
    }

    @Test
    void jsonQueryReturnsEventsAndSummary() throws Exception {
        // For the two-line prompt the response counts 5 events, 3 of them content, which matches
        // the session line and two replies. getAllContent ends each content line with a newline;
        // getFinalResult has no trailing newline.
        QueryResponse response = new AutoCoderClient().jsonQuery("one\ntwo", null);
        assertFalse(response.hasErrors());
        assertTrue(response.getFinalResult().endsWith("\nReply to: one\nReply to: two"), response.getFinalResult());
        assertTrue(response.getAllContent().endsWith("\nReply to: one\nReply to: two\n"));
        assertEquals(5, response.getSummary().getTotalEvents());
        assertEquals(3, response.getSummary().getContentEvents());
        // The final result must begin with the same session id that the response reports.
        assertTrue(response.getFinalResult().startsWith("Session " + response.getSessionId() + ","));
        assertTrue(response.getExecutionTime() >= 0);
    }

    @Test
    void emptyPromptEndsWithTheCliOwnError() throws Exception {
        // jsonQuery does not throw when the CLI fails on an empty prompt; it returns the CLI's own
        // error text, which is compared after trimming.
        QueryResponse response = new AutoCoderClient().jsonQuery("", null);
        assertTrue(response.hasErrors());
        assertEquals("error: empty prompt", response.getErrorMessages().get(0).trim());
    }

    @Test
    void failingTextQueryThrowsWhenItsStreamCloses() throws Exception {
        // With text output a failed run yields no results. The failure appears only when the
        // stream is closed, as a RuntimeException whose message holds exit code 1. quickQuery
        // reads the stream itself, so it throws directly.
        Stream<QueryResult> stream = new AutoCoderClient().query("", null);
        assertEquals(0, stream.count());
        RuntimeException e = assertThrows(RuntimeException.class, stream::close);
        assertTrue(e.getMessage().contains("退出码: 1"), e.getMessage());
        assertThrows(RuntimeException.class, () -> new AutoCoderClient().quickQuery("", null));
    }

    @Test
    void queryFromFileReadsAPlainTextFile() throws Exception {
        // With no input format the file content is sent unchanged as the prompt.
        List<String> reply = texts(new AutoCoderClient().queryFromFile(write("from a file"), null));
        assertEquals("Reply to: from a file", reply.get(1));
    }

    @Test
    void queryFromFileTakesThePromptOutOfJson() throws Exception {
        AutoCoderClient client = new AutoCoderClient();
        QueryOptions options = new QueryOptions();
        options.setInputFormat("json");
        // Each pair is file content and the prompt expected to reach the CLI. "prompt" wins over
        // "message", a nested message.content is used, and a string message is used. Non-JSON
        // text, an array, or an object with neither key passes through as written.
        String[][] cases = {
            {"{\"prompt\": \"p\", \"message\": \"m\"}", "p"},
            {"{\"message\": {\"content\": \"c\"}}", "c"},
            {"{\"message\": \"m\"}", "m"},
            {"not json", "not json"},
            {"[\"a\"]", "[\"a\"]"},
            {"{\"other\": 1}", "{\"other\": 1}"},
        };
        for (String[] c : cases) {
            assertEquals("Reply to: " + c[1], texts(client.queryFromFile(write(c[0]), options)).get(1), c[0]);
        }
        // A file holding only whitespace is rejected as empty, with a message containing "为空".
        AutoCoderException e = assertThrows(AutoCoderException.class, () -> client.queryFromFile(write(" \n"), null));
        assertTrue(e.getMessage().contains("为空"), e.getMessage());
    }

    @Test
    void configureAppliesPairsOrReportsTheError() throws Exception {
        AutoCoderClient client = new AutoCoderClient();
        // The entry becomes the pair "model=saved-model". A later quickQuery on the same client
        // shows the saved model in its session line.
        ConfigResult result = client.configure(Collections.singletonMap("model", "saved-model"));
        assertTrue(result.isSuccess(), result.getError());
        assertEquals(Arrays.asList("model=saved-model"), result.getAppliedConfigs());
        assertTrue(result.getMessage().contains("model = saved-model"), result.getMessage());
        assertTrue(client.quickQuery("hi", null).contains("model saved-model"));

        // An empty key gives an invalid pair; the failure comes back in the result's error instead
        // of being thrown. An empty map gets its own fixed error message.
        ConfigResult failed = client.configure(Collections.singletonMap("", "x"));
        assertFalse(failed.isSuccess());
        assertTrue(failed.getError().contains("invalid config pair"), failed.getError());
        assertEquals("配置参数不能为空", client.configure(Collections.<String, String>emptyMap()).getError());
    }

    @Test
    void versionAndAvailabilityComeFromTheCli() throws Exception {
        AutoCoderClient client = new AutoCoderClient();
        assertTrue(client.getVersion().startsWith("auto-coder.run "), client.getVersion());
        // Both subprocess and version checks must pass here, while sdk_available is expected to be
        // false.
        Map<String, Boolean> availability = client.checkAvailability();
        assertTrue(availability.get("subprocess_available"));
        assertTrue(availability.get("version_available"));
        assertFalse(availability.get("sdk_available"));
    }

    @Test
    void abortStopsAQueryWhileItStreams() throws Exception {
        AutoCoderClient client = new AutoCoderClient();
        assertFalse(client.isRunning());
        // With 100 prompt lines the query is still running after the first result is read, so
        // there is a live process to abort.
        Stream<QueryResult> stream = client.query(String.join("\n", Collections.nCopies(100, "line")), null);
        Iterator<QueryResult> lines = stream.iterator();
        assertTrue(lines.next().asText().startsWith("Session "));
        assertTrue(client.isRunning());
        assertTrue(client.getProcessInfo().isRunning());

        // abort returns true for a live process, after which both isRunning and the process info
        // report it stopped. abortForce then finds nothing to stop and returns false.
        assertTrue(client.abort());
        assertFalse(client.isRunning());
        assertFalse(client.getProcessInfo().isRunning());
        assertFalse(client.abortForce());
    }

    private String write(String content) throws Exception {
        Path file = Files.createTempFile(dir, "prompt", ".txt");
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    static List<String> texts(Stream<QueryResult> results) {
        return results.map(QueryResult::asText).collect(Collectors.toList());
    }
}
