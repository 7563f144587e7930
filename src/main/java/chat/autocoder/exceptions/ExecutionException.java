/*
 * Checked exception for a failed run that records the process exit code and the captured output
 * alongside the message.
 */
package chat.autocoder.exceptions;

/**
 * 执行相关异常
 */
public class ExecutionException extends AutoCoderException {
    
    private final int exitCode;
    private final String output;
    
    public ExecutionException(String message, int exitCode, String output) {
        super(message);
        this.exitCode = exitCode;
        this.output = output;
    }
    
    public ExecutionException(String message, int exitCode) {
        this(message, exitCode, "");
    }
    
    /**
     * When only a message is known, the exit code defaults to 1 and the output to an empty string.
     */
    public ExecutionException(String message) {
        this(message, 1, "");
    }
    
    public int getExitCode() { return exitCode; }
    public String getOutput() { return output; }
}
