/*
 * Runs the diagnostics against the installed CLI and checks that the result is healthy. It also
 * captures the printed report to find the overall-OK line, and checks the reported path.
 */
package chat.autocoder.diagnostics;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticsTest {

    @Test
    void diagnosticsReportAHealthySetup() throws Exception {
        Diagnostics.DiagnosticResult result = Diagnostics.runDiagnostics();
        assertTrue(result.overall);
        assertTrue(result.version.startsWith("auto-coder.run "), result.version);
        assertTrue(result.permissions.get("can_execute"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // printReport writes to System.out, so output is captured as UTF-8 for the Chinese and ✓
        // text, and the original stream is restored in finally.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            result.printReport();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString("UTF-8").contains("整体状态: ✓ 正常"), out.toString("UTF-8"));
        // The reported path must contain the stubs directory from which the CLI is run in these
        // tests.
        assertTrue(Diagnostics.getEnvironmentInfo().get("path").contains("stubs"));
    }
}
