/*
 * Holds the per-query settings for the auto-coder.run command, with Jackson property names for
 * JSON binding, and turns them into command-line arguments. mergeWithConfig builds a copy that
 * fills unset values from an SDKConfig and may load a prompt file. validate rejects unsupported
 * values, and buildCommandArgs produces the flag list. Most fields that are null or at their
 * default value emit no flag. The async group of options is only validated and emitted when
 * asyncMode is set.
 */
package chat.autocoder.models;

import chat.autocoder.exceptions.ValidationException;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询选项配置类
 */
public class QueryOptions {
    
    @JsonProperty("model")
    private String model;
    
    /**
     * Null means unset, so mergeWithConfig can fall back to the configured default. The value
     * 10000 is treated as the default and is not passed on.
     */
    @JsonProperty("max_turns")
    private Integer maxTurns;
    
    @JsonProperty("system_prompt")
    private String systemPrompt;
    
    /**
     * When this is set and there is no inline prompt, mergeWithConfig reads the file as UTF-8 into
     * systemPrompt.
     */
    @JsonProperty("system_prompt_path")
    private String systemPromptPath;
    
    /**
     * Null until it is set or merged. The accepted values are text, json and stream-json.
     */
    @JsonProperty("output_format")
    private String outputFormat;
    
    /**
     * Defaults to text and, unlike outputFormat, is never filled from the global config. It must
     * be one of the same three formats as the output format.
     */
    @JsonProperty("input_format")
    private String inputFormat = "text";
    
    @JsonProperty("verbose")
    private boolean verbose = false;
    
    /**
     * validate checks that this path exists, but buildCommandArgs never turns it into a
     * command-line argument.
     */
    @JsonProperty("cwd")
    private String cwd;
    
    @JsonProperty("session_id")
    private String sessionId;
    
    @JsonProperty("continue_session")
    private boolean continueSession = false;
    
    /**
     * Each tool name becomes its own argument after a single --allowed-tools flag.
     */
    @JsonProperty("allowed_tools")
    private List<String> allowedTools;
    
    /**
     * Either manual or acceptEdits. manual is the value that is not passed on as a flag.
     */
    @JsonProperty("permission_mode")
    private String permissionMode;
    
    @JsonProperty("include_rules")
    private boolean includeRules = false;
    
    @JsonProperty("pr")
    private boolean pr = false;
    
    @JsonProperty("is_sub_agent")
    private boolean isSubAgent = false;
    
    /**
     * Controls every option declared below it. The split mode, delimiter, levels, workdir, branch,
     * task prefix, worktree name and background setting are ignored by validate and
     * buildCommandArgs unless this is true.
     */
    @JsonProperty("async_mode")
    private boolean asyncMode = false;
    
    /**
     * One of h1, h2, h3, any or delimiter. The default h1 is left out of the arguments.
     */
    @JsonProperty("split_mode")
    private String splitMode = "h1";
    
    @JsonProperty("delimiter")
    private String delimiter = "===";
    
    /**
     * Heading level bounds, checked only in the any split mode. Both must be at least 1 and
     * minLevel must not exceed maxLevel. The defaults 1 and 3 are left out of the arguments.
     */
    @JsonProperty("min_level")
    private int minLevel = 1;
    
    @JsonProperty("max_level")
    private int maxLevel = 3;
    
    @JsonProperty("workdir")
    private String workdir;
    
    @JsonProperty("from_branch")
    private String fromBranch = "";
    
    @JsonProperty("bg_mode")
    private boolean bgMode = false;
    
    @JsonProperty("task_prefix")
    private String taskPrefix = "";
    
    @JsonProperty("worktree_name")
    private String worktreeName;

    /**
     * 将选项与全局配置合并
     */
    public QueryOptions mergeWithConfig(SDKConfig config) {
        // Builds a new object and leaves this one unchanged. Explicit values win over the config:
        // a null model with a configured default model X gives X, while a model that was set is
        // kept.
        QueryOptions merged = new QueryOptions();
        
        // 复制当前配置，使用全局配置作为默认值
        merged.model = this.model != null ? this.model : config.getDefaultModel();
        // Because maxTurns is an Integer, null marks it unset and takes the config default. Any
        // explicit number, including 0, is kept.
        merged.maxTurns = this.maxTurns != null ? this.maxTurns : config.getDefaultMaxTurns();
        // The inline prompt is never filled from the config. Only the prompt path has a config
        // fallback.
        merged.systemPrompt = this.systemPrompt;
        merged.systemPromptPath = this.systemPromptPath != null ? this.systemPromptPath : config.getSystemPromptPath();
        merged.outputFormat = this.outputFormat != null ? this.outputFormat : config.getDefaultOutputFormat();
        merged.inputFormat = this.inputFormat;
        // Booleans are combined with OR, so the config can switch verbose on but a false here
        // cannot switch it off. includeRules works the same way.
        merged.verbose = this.verbose || config.isVerbose();
        merged.cwd = this.cwd != null ? this.cwd : config.getDefaultCwd();
        merged.sessionId = this.sessionId;
        merged.continueSession = this.continueSession;
        // The chosen list object itself is assigned, so later changes to it are visible through
        // both objects.
        merged.allowedTools = this.allowedTools != null ? this.allowedTools : config.getDefaultAllowedTools();
        merged.permissionMode = this.permissionMode != null ? this.permissionMode : config.getDefaultPermissionMode();
        merged.includeRules = this.includeRules || config.isIncludeRules();
        // From here on, fields have no config counterpart and are copied as they are.
        merged.pr = this.pr;
        merged.isSubAgent = this.isSubAgent;
        merged.asyncMode = this.asyncMode;
        merged.splitMode = this.splitMode;
        merged.delimiter = this.delimiter;
        merged.minLevel = this.minLevel;
        merged.maxLevel = this.maxLevel;
        merged.workdir = this.workdir;
        merged.fromBranch = this.fromBranch;
        merged.bgMode = this.bgMode;
        merged.taskPrefix = this.taskPrefix;
        merged.worktreeName = this.worktreeName;
        
        // 处理系统提示文件
        if (merged.systemPromptPath != null && merged.systemPrompt == null) {
            // The file is read only when a path is known and no inline prompt was given, so an
            // explicit systemPrompt always takes priority over the file.
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(merged.systemPromptPath));
                merged.systemPrompt = new String(bytes, "UTF-8");
            } catch (IOException e) {
                // 忽略文件读取错误
            }
        }
        
        // If the read failed, systemPrompt stays null and only the path is carried forward. If it
        // succeeded, both the prompt and the path are set.
        return merged;
    }
    
    /**
     * 验证参数的有效性
     */
    public void validate() throws ValidationException {
        // 验证输出格式
        List<String> validFormats = Arrays.asList("text", "json", "stream-json");
        // Checks run in order and the first failure throws, so each call reports only one problem.
        // A null outputFormat passes because it means unset, but inputFormat has no null
        // exemption: null fails contains and is rejected.
        if (outputFormat != null && !validFormats.contains(outputFormat)) {
            throw new ValidationException("outputFormat", "不支持的输出格式: " + outputFormat);
        }
        
        // 验证输入格式
        if (!validFormats.contains(inputFormat)) {
            throw new ValidationException("inputFormat", "不支持的输入格式: " + inputFormat);
        }
        
        // 验证权限模式
        List<String> validPermissions = Arrays.asList("manual", "acceptEdits");
        // Only manual and acceptEdits are accepted here. A null value is allowed.
        if (permissionMode != null && !validPermissions.contains(permissionMode)) {
            throw new ValidationException("permissionMode", "不支持的权限模式: " + permissionMode);
        }
        
        // 验证工作目录
        if (cwd != null && !Files.exists(Paths.get(cwd))) {
            // Only existence is tested, so a path that points to a regular file also passes.
            throw new ValidationException("cwd", "工作目录不存在: " + cwd);
        }
        
        // 验证异步模式配置
        if (asyncMode) {
            // A null splitMode fails contains and is rejected here.
            List<String> validSplitModes = Arrays.asList("h1", "h2", "h3", "any", "delimiter");
            if (!validSplitModes.contains(splitMode)) {
                throw new ValidationException("splitMode", "不支持的分割模式: " + splitMode);
            }
            
            if ("any".equals(splitMode)) {
                // Levels are checked only for the any mode. For example, minLevel 3 with maxLevel
                // 2 passes this test and then fails the next one with field "level".
                if (minLevel < 1 || maxLevel < 1) {
                    throw new ValidationException("level", "标题级别必须大于等于1");
                }
                if (minLevel > maxLevel) {
                    throw new ValidationException("level", "最小级别不能大于最大级别");
                }
            }
            
            // A delimiter made only of whitespace counts as missing.
            if ("delimiter".equals(splitMode) && (delimiter == null || delimiter.trim().isEmpty())) {
                throw new ValidationException("delimiter", "分隔符模式需要提供分隔符");
            }
        }
        
        // 验证系统提示文件
        if (systemPromptPath != null && !Files.exists(Paths.get(systemPromptPath))) {
            // Runs last. On an object returned by mergeWithConfig, this path may have come from
            // the config.
            throw new ValidationException("systemPromptPath", "系统提示文件不存在: " + systemPromptPath);
        }
    }
    
    /**
     * 转换为命令行参数
     */
    public List<String> buildCommandArgs() {
        // Flags are added in a fixed order, and each value is its own list element, so no shell
        // quoting is involved. For example, model m and maxTurns 5 with everything else at its
        // default give [--model, m, --max-turns, 5].
        List<String> args = new ArrayList<>();
        
        if (model != null) {
            args.add("--model");
            args.add(model);
        }
        
        if (systemPrompt != null) {
            args.add("--system-prompt");
            // If both the prompt and the path are set, as after a successful file load in
            // mergeWithConfig, both flags are emitted.
            args.add(systemPrompt);
        }
        
        if (systemPromptPath != null) {
            args.add("--system-prompt-path");
            args.add(systemPromptPath);
        }
        
        // Here and below, values the code treats as defaults are left out: the text formats, the
        // manual permission mode and 10000 turns.
        if (outputFormat != null && !"text".equals(outputFormat)) {
            args.add("--output-format");
            args.add(outputFormat);
        }
        
        if (!"text".equals(inputFormat)) {
            args.add("--input-format");
            args.add(inputFormat);
        }
        
        if (permissionMode != null && !"manual".equals(permissionMode)) {
            args.add("--permission-mode");
            args.add(permissionMode);
        }
        
        if (sessionId != null) {
            // The session ID is passed as --resume. continueSession adds --continue separately,
            // and both flags can appear together.
            args.add("--resume");
            args.add(sessionId);
        }
        
        // Integer.equals compares by value, so any maxTurns other than 10000 is passed on,
        // including 0 and negative numbers.
        if (maxTurns != null && !maxTurns.equals(10000)) {
            args.add("--max-turns");
            args.add(String.valueOf(maxTurns));
        }
        
        if (verbose) {
            args.add("--verbose");
        }
        
        if (continueSession) {
            args.add("--continue");
        }
        
        if (includeRules) {
            args.add("--include-rules");
        }
        
        if (pr) {
            args.add("--pr");
        }
        
        if (isSubAgent) {
            args.add("--is-sub-agent");
        }
        
        if (allowedTools != null && !allowedTools.isEmpty()) {
            args.add("--allowed-tools");
            // For example, the tools [a, b] produce --allowed-tools, a, b as three separate
            // elements.
            args.addAll(allowedTools);
        }
        
        if (asyncMode) {
            args.add("--async");
            // Inside async mode, each option is compared with its field default: h1, ===, an empty
            // branch and prefix, and levels 1 and 3.
            if (!"h1".equals(splitMode)) {
                args.add("--split");
                args.add(splitMode);
            }
            if (!"===".equals(delimiter)) {
                args.add("--delimiter");
                args.add(delimiter);
            }
            if (workdir != null) {
                args.add("--workdir");
                args.add(workdir);
            }
            if (fromBranch != null && !fromBranch.isEmpty()) {
                args.add("--from");
                args.add(fromBranch);
            }
            if (taskPrefix != null && !taskPrefix.isEmpty()) {
                args.add("--task-prefix");
                args.add(taskPrefix);
            }
            if (worktreeName != null) {
                args.add("--worktree-name");
                args.add(worktreeName);
            }
            if (minLevel != 1) {
                args.add("--min-level");
                args.add(String.valueOf(minLevel));
            }
            if (maxLevel != 3) {
                args.add("--max-level");
                args.add(String.valueOf(maxLevel));
            }
            if (bgMode) {
                args.add("--bg");
            }
        }
        
        return args;
    }
    
    // Getters and Setters
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    
    public Integer getMaxTurns() { return maxTurns; }
    public void setMaxTurns(Integer maxTurns) { this.maxTurns = maxTurns; }
    
    public String getSystemPrompt() { return systemPrompt; }
    public void setSystemPrompt(String systemPrompt) { this.systemPrompt = systemPrompt; }
    
    public String getSystemPromptPath() { return systemPromptPath; }
    public void setSystemPromptPath(String systemPromptPath) { this.systemPromptPath = systemPromptPath; }
    
    public String getOutputFormat() { return outputFormat; }
    public void setOutputFormat(String outputFormat) { this.outputFormat = outputFormat; }
    
    public String getInputFormat() { return inputFormat; }
    public void setInputFormat(String inputFormat) { this.inputFormat = inputFormat; }
    
    public boolean isVerbose() { return verbose; }
    public void setVerbose(boolean verbose) { this.verbose = verbose; }
    
    public String getCwd() { return cwd; }
    public void setCwd(String cwd) { this.cwd = cwd; }
    
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    
    public boolean isContinueSession() { return continueSession; }
    public void setContinueSession(boolean continueSession) { this.continueSession = continueSession; }
    
    public List<String> getAllowedTools() { return allowedTools; }
    public void setAllowedTools(List<String> allowedTools) { this.allowedTools = allowedTools; }
    
    public String getPermissionMode() { return permissionMode; }
    public void setPermissionMode(String permissionMode) { this.permissionMode = permissionMode; }
    
    public boolean isIncludeRules() { return includeRules; }
    public void setIncludeRules(boolean includeRules) { this.includeRules = includeRules; }
    
    public boolean isPr() { return pr; }
    public void setPr(boolean pr) { this.pr = pr; }
    
    public boolean isSubAgent() { return isSubAgent; }
    public void setSubAgent(boolean subAgent) { isSubAgent = subAgent; }
    
    public boolean isAsyncMode() { return asyncMode; }
    public void setAsyncMode(boolean asyncMode) { this.asyncMode = asyncMode; }
    
    public String getSplitMode() { return splitMode; }
    public void setSplitMode(String splitMode) { this.splitMode = splitMode; }
    
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }
    
    public int getMinLevel() { return minLevel; }
    public void setMinLevel(int minLevel) { this.minLevel = minLevel; }
    
    public int getMaxLevel() { return maxLevel; }
    public void setMaxLevel(int maxLevel) { this.maxLevel = maxLevel; }
    
    public String getWorkdir() { return workdir; }
    public void setWorkdir(String workdir) { this.workdir = workdir; }
    
    public String getFromBranch() { return fromBranch; }
    public void setFromBranch(String fromBranch) { this.fromBranch = fromBranch; }
    
    public boolean isBgMode() { return bgMode; }
    public void setBgMode(boolean bgMode) { this.bgMode = bgMode; }
    
    public String getTaskPrefix() { return taskPrefix; }
    public void setTaskPrefix(String taskPrefix) { this.taskPrefix = taskPrefix; }
    
    public String getWorktreeName() { return worktreeName; }
    public void setWorktreeName(String worktreeName) { this.worktreeName = worktreeName; }
}
