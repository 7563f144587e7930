/*
 * Tests QueryOptions and SDKConfig without a client, except one async query. validate must report
 * the offending field name, buildCommandArgs must emit flags only for non-default values, and
 * mergeWithConfig must fill unset options from config.
 */
package chat.autocoder.models;

import chat.autocoder.AutoCoderClient;
import chat.autocoder.exceptions.ValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryOptionsTest {

    @TempDir
    Path dir;

    @Test
    void asyncOptionsSplitThePromptIntoTasks() throws Exception {
        // The "---" delimiter splits the prompt into two tasks. Each echoed task line shows its
        // position out of the total and the prefix plus its number, for example "Task 2/2 (job-2):
        // beta".
        QueryOptions options = new QueryOptions();
        options.setAsyncMode(true);
        options.setSplitMode("delimiter");
        options.setDelimiter("---");
        options.setTaskPrefix("job-");
        options.setWorkdir(dir.toString());
        options.setFromBranch("main");
        options.setWorktreeName("tree");
        options.setBgMode(true);
        String reply = new AutoCoderClient().quickQuery("alpha\n---\nbeta", options);
        assertTrue(reply.endsWith("\nTask 1/2 (job-1): alpha\nTask 2/2 (job-2): beta"), reply);
    }

    @Test
    void validateRejectsBadValues() throws Exception {
        // assertInvalid turns on async mode first, because the split-mode, level and delimiter
        // checks apply only then.
        assertInvalid("outputFormat", o -> o.setOutputFormat("xml"));
        assertInvalid("inputFormat", o -> o.setInputFormat("yaml"));
        assertInvalid("permissionMode", o -> o.setPermissionMode("auto"));
        assertInvalid("cwd", o -> o.setCwd(dir.resolve("missing").toString()));
        assertInvalid("systemPromptPath", o -> o.setSystemPromptPath(dir.resolve("missing").toString()));
        assertInvalid("splitMode", o -> o.setSplitMode("h4"));
        // A minimum level of 0 is out of range, and a minimum of 3 above a maximum of 2 is
        // refused; both report the field "level".
        assertInvalid("level", o -> { o.setSplitMode("any"); o.setMinLevel(0); });
        assertInvalid("level", o -> { o.setSplitMode("any"); o.setMinLevel(3); o.setMaxLevel(2); });
        // A delimiter made of one space counts as blank.
        assertInvalid("delimiter", o -> { o.setSplitMode("delimiter"); o.setDelimiter(" "); });

        QueryOptions notAsync = new QueryOptions();
        notAsync.setSplitMode("h4");
        // Without async mode the same unknown split mode "h4" passes validation.
        notAsync.validate();
    }

    @Test
    void sdkConfigValidateRejectsBadValues() {
        SDKConfig config = new SDKConfig();
        config.setDefaultPermissionMode("auto");
        assertEquals("defaultPermissionMode", assertThrows(ValidationException.class, config::validate).getField());
        SDKConfig cwd = new SDKConfig();
        cwd.setDefaultCwd(dir.resolve("missing").toString());
        assertEquals("defaultCwd", assertThrows(ValidationException.class, cwd::validate).getField());
        SDKConfig prompt = new SDKConfig();
        prompt.setSystemPromptPath(dir.resolve("missing").toString());
        assertEquals("systemPromptPath", assertThrows(ValidationException.class, prompt::validate).getField());
    }

    @Test
    void buildCommandArgsWritesOnlyWhatDiffersFromTheDefaults() {
        QueryOptions options = new QueryOptions();
        // A max-turns value of 10000 adds no flag. Split mode, task prefix and bg add none while
        // async mode is off; all three appear below once async is set.
        options.setMaxTurns(10000);
        options.setSplitMode("h2");
        options.setTaskPrefix("t-");
        options.setBgMode(true);
        assertEquals(Collections.emptyList(), options.buildCommandArgs());

        options.setModel("m");
        options.setOutputFormat("json");
        options.setPermissionMode("acceptEdits");
        options.setSessionId("s");
        options.setMaxTurns(5);
        options.setContinueSession(true);
        options.setAllowedTools(Arrays.asList("a", "b"));
        options.setAsyncMode(true);
        options.setMinLevel(2);
        options.setMaxLevel(4);
        // The flags must come in this exact order, and the two allowed tools follow a single flag
        // as separate arguments.
        assertEquals(Arrays.asList("--model", "m", "--output-format", "json", "--permission-mode", "acceptEdits",
            "--resume", "s", "--max-turns", "5", "--continue", "--allowed-tools", "a", "b", "--async",
            "--split", "h2", "--task-prefix", "t-", "--min-level", "2", "--max-level", "4", "--bg"),
            options.buildCommandArgs());
    }

    @Test
    void mergeWithConfigTakesConfigDefaultsAndReadsTheSystemPrompt() throws Exception {
        Path systemPrompt = Files.write(dir.resolve("system.txt"), "简短回答".getBytes(StandardCharsets.UTF_8));
        SDKConfig config = new SDKConfig();
        config.setDefaultModel("config-model");
        config.setDefaultMaxTurns(7);
        config.setVerbose(true);
        config.setIncludeRules(true);
        config.setDefaultAllowedTools(Arrays.asList("read"));
        config.setDefaultCwd(dir.toString());
        config.setSystemPromptPath(systemPrompt.toString());
        config.setDefaultOutputFormat("json");
        config.setDefaultPermissionMode("acceptEdits");

        // Bare options take every config default, and the system prompt path is read so that the
        // file's text becomes systemPrompt.
        QueryOptions merged = new QueryOptions().mergeWithConfig(config);
        assertEquals("config-model", merged.getModel());
        assertEquals(7, merged.getMaxTurns());
        assertTrue(merged.isVerbose() && merged.isIncludeRules());
        assertEquals(Arrays.asList("read"), merged.getAllowedTools());
        assertEquals(dir.toString(), merged.getCwd());
        assertEquals("简短回答", merged.getSystemPrompt());
        assertEquals("json", merged.getOutputFormat());
        assertEquals("acceptEdits", merged.getPermissionMode());

        QueryOptions own = new QueryOptions();
        own.setModel("own-model");
        // A model set on the options themselves is kept over the config default.
        assertEquals("own-model", own.mergeWithConfig(config).getModel());
    }

    /**
     * The field name in the thrown ValidationException must equal the expected one, not just any
     * validation failure.
     */
    private static void assertInvalid(String field, Consumer<QueryOptions> change) {
        QueryOptions options = new QueryOptions();
        options.setAsyncMode(true);
        change.accept(options);
        assertEquals(field, assertThrows(ValidationException.class, options::validate).getField());
    }
}
