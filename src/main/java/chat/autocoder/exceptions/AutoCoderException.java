/*
 * Checked base exception for SDK errors, carrying a message and optionally an underlying cause.
 */
package chat.autocoder.exceptions;

/**
 * AutoCoder SDK异常基类
 */
public class AutoCoderException extends Exception {
    public AutoCoderException(String message) {
        super(message);
    }
    
    public AutoCoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
