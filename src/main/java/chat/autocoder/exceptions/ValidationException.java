/*
 * Checked exception that remembers which field was invalid.
 */
package chat.autocoder.exceptions;

/**
 * 验证相关异常
 */
public class ValidationException extends AutoCoderException {
    
    private final String field;
    
    public ValidationException(String field, String message) {
        // For example, field cwd with message x gives "Validation error for cwd: x".
        super("Validation error for " + field + ": " + message);
        this.field = field;
    }
    
    public String getField() { return field; }
}
