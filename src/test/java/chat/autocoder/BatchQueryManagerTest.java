/*
 * Runs BatchQueryManager over three prompts and checks that the answers come back in input order.
 * This holds both for quickQuery text replies and for json results, which must also carry no
 * errors.
 */
package chat.autocoder;

import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.QueryResult;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchQueryManagerTest {

    @Test
    void concurrentBatchesAnswerEveryPromptInInputOrder() throws Exception {
        // shutdown sits in the finally block, so the manager is released even when an assertion
        // fails.
        BatchQueryManager batch = new BatchQueryManager(new AutoCoderClient(), 3);
        try {
            List<String> replies = batch.batchQuickQuery(Arrays.asList("a", "b", "c"), null);
            assertEquals(3, replies.size());
            for (int i = 0; i < 3; i++) {
                // charAt(i) gives the prompt for position i, so a reply stored in the wrong slot
                // fails the check.
                assertTrue(replies.get(i).endsWith("Reply to: " + "abc".charAt(i)), replies.get(i));
            }

            QueryOptions json = new QueryOptions();
            json.setOutputFormat("json");
            List<QueryResult> results = batch.batchQuery(Arrays.asList("x", "y", "z"), json);
            for (int i = 0; i < 3; i++) {
                // On failure the assertion message prints that result's error messages.
                assertFalse(results.get(i).asJson().hasErrors(), results.get(i).asJson().getErrorMessages().toString());
                assertTrue(results.get(i).asJson().getFinalResult().endsWith("Reply to: " + "xyz".charAt(i)));
            }
        } finally {
            batch.shutdown();
        }
    }
}
