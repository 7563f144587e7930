/*
 * Immutable outcome of a configuration operation, built only through its two factories. A success
 * carries the output as its message plus the list of applied configs. An error carries only the
 * error text and leaves message null.
 */
package chat.autocoder.models;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置操作结果类
 */
public class ConfigResult {
    
    private final boolean success;
    private final String message;
    private final String error;
    private final List<String> appliedConfigs;
    
    /**
     * Kept private so that success and error results can only be created with consistent field
     * combinations.
     */
    private ConfigResult(boolean success, String message, String error, List<String> appliedConfigs) {
        this.success = success;
        this.message = message;
        this.error = error;
        this.appliedConfigs = appliedConfigs;
    }
    
    /**
     * 创建成功结果
     */
    public static ConfigResult successResult(String output, List<String> appliedConfigs) {
        return new ConfigResult(true, output, null, appliedConfigs);
    }
    
    /**
     * 创建错误结果
     */
    public static ConfigResult errorResult(String error) {
        // Error results get a fresh empty list, so getAppliedConfigs is non-null for failures.
        // Success results keep whatever list the caller passed, including null.
        return new ConfigResult(false, null, error, new ArrayList<String>());
    }
    
    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    /**
     * Returns the stored list itself, so a caller's changes to it alter this result.
     */
    public List<String> getAppliedConfigs() { return appliedConfigs; }
}
