/*
 * Carries the SDK's default settings, which Jackson binds to snake_case JSON keys. Unset values
 * default to 10000 turns, "manual" permission mode, "text" output and the JVM's working directory.
 * validate runs after the values are set: it checks output format and permission mode against
 * fixed lists and the working directory and system prompt path for existence on disk, and throws
 * ValidationException naming the first field that fails. defaultModel, defaultMaxTurns, verbose,
 * includeRules and defaultAllowedTools are not checked.
 */
package chat.autocoder.models;

import chat.autocoder.exceptions.ValidationException;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * SDK配置类
 */
public class SDKConfig {
    @JsonProperty("default_model")
    private String defaultModel;
    
    @JsonProperty("default_max_turns")
    private int defaultMaxTurns = 10000;
    
    @JsonProperty("default_permission_mode")
    private String defaultPermissionMode = "manual";
    
    @JsonProperty("default_output_format")
    private String defaultOutputFormat = "text";
    
    @JsonProperty("verbose")
    private boolean verbose = false;
    
    @JsonProperty("default_cwd")
    private String defaultCwd;
    
    @JsonProperty("system_prompt_path")
    private String systemPromptPath;
    
    @JsonProperty("include_rules")
    private boolean includeRules = false;
    
    @JsonProperty("default_allowed_tools")
    private List<String> defaultAllowedTools;

    /**
     * user.dir is the directory the JVM started in; a JSON value or a setter call replaces it
     * afterwards.
     */
    public SDKConfig() {
        // 设置默认工作目录为当前目录
        this.defaultCwd = System.getProperty("user.dir");
    }

    /**
     * The checks run in a fixed order and stop at the first failure; for example, format "xml"
     * fails before an unknown permission mode is looked at.
     */
    public void validate() throws ValidationException {
        // 验证输出格式
        List<String> validFormats = Arrays.asList("text", "json", "stream-json");
        // A null format is not in the list, so it fails here, unlike the two path fields, which
        // are skipped when null.
        if (!validFormats.contains(defaultOutputFormat)) {
            throw new ValidationException("defaultOutputFormat", 
                "不支持的输出格式: " + defaultOutputFormat);
        }

        // 验证权限模式
        List<String> validPermissions = Arrays.asList("manual", "acceptEdits");
        if (!validPermissions.contains(defaultPermissionMode)) {
            throw new ValidationException("defaultPermissionMode", 
                "不支持的权限模式: " + defaultPermissionMode);
        }

        // 验证工作目录
        if (defaultCwd != null && !Files.exists(Paths.get(defaultCwd))) {
            // A null cwd, as after setDefaultCwd(null), skips this check; only existence is
            // tested, not that the path is a directory.
            throw new ValidationException("defaultCwd", 
                "默认工作目录不存在: " + defaultCwd);
        }

        // 验证系统提示文件
        if (systemPromptPath != null && !Files.exists(Paths.get(systemPromptPath))) {
            // Only existence is checked, not that the path is a readable regular file.
            throw new ValidationException("systemPromptPath", 
                "系统提示文件不存在: " + systemPromptPath);
        }
    }

    // Getters and Setters
    public String getDefaultModel() { return defaultModel; }
    public void setDefaultModel(String defaultModel) { this.defaultModel = defaultModel; }

    public int getDefaultMaxTurns() { return defaultMaxTurns; }
    public void setDefaultMaxTurns(int defaultMaxTurns) { this.defaultMaxTurns = defaultMaxTurns; }

    public String getDefaultPermissionMode() { return defaultPermissionMode; }
    public void setDefaultPermissionMode(String defaultPermissionMode) { this.defaultPermissionMode = defaultPermissionMode; }

    public String getDefaultOutputFormat() { return defaultOutputFormat; }
    public void setDefaultOutputFormat(String defaultOutputFormat) { this.defaultOutputFormat = defaultOutputFormat; }

    public boolean isVerbose() { return verbose; }
    public void setVerbose(boolean verbose) { this.verbose = verbose; }

    public String getDefaultCwd() { return defaultCwd; }
    public void setDefaultCwd(String defaultCwd) { this.defaultCwd = defaultCwd; }

    public String getSystemPromptPath() { return systemPromptPath; }
    public void setSystemPromptPath(String systemPromptPath) { this.systemPromptPath = systemPromptPath; }

    public boolean isIncludeRules() { return includeRules; }
    public void setIncludeRules(boolean includeRules) { this.includeRules = includeRules; }

    public List<String> getDefaultAllowedTools() { return defaultAllowedTools; }
    public void setDefaultAllowedTools(List<String> defaultAllowedTools) { this.defaultAllowedTools = defaultAllowedTools; }
}
