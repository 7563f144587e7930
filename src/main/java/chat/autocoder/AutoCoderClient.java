/*
 * Runs the auto-coder.run command-line program as a child process and turns its output into Java
 * results. The constructor validates the config and probes the command with --help, and fails if
 * the command cannot be used. Each query merges its options with the client config, validates
 * them, and extracts the prompt according to the input format. It then starts a fresh
 * ProcessManager with the built arguments and returns a lazy stream: one parsed QueryResponse for
 * json output, or one text result per stdout line otherwise. The most recently started
 * ProcessManager sits in a shared volatile field, and abort, isRunning and getProcessInfo act on
 * it; configure and getVersion run short separate commands with their own timeouts.
 */
package chat.autocoder;

import chat.autocoder.exceptions.AutoCoderException;
import chat.autocoder.exceptions.ExecutionException;
import chat.autocoder.exceptions.ValidationException;
import chat.autocoder.models.ConfigResult;
import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.QueryResponse;
import chat.autocoder.models.QueryResult;
import chat.autocoder.models.QueryResults;
import chat.autocoder.models.QuerySummary;
import chat.autocoder.models.SDKConfig;
import chat.autocoder.models.StreamEvent;
import chat.autocoder.process.ProcessManager;
import chat.autocoder.utils.JsonUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoCoder SDK客户端
 * 
 * 提供与AutoCoder CLI交互的主要接口
 */
public class AutoCoderClient {
    private static final Logger logger = LoggerFactory.getLogger(AutoCoderClient.class);
    
    /**
     * Defaults merged into every query's options; validated once in the constructor and never null
     * after it.
     */
    private final SDKConfig config;
    private final boolean sdkAvailable;
    /**
     * Replaced at the start of each query with that query's own manager, so it always points at
     * the latest query. It is volatile so that abort or isRunning called from another thread sees
     * the swap. Before any query it holds a manager that has started nothing.
     */
    private volatile ProcessManager processManager;
    
    /**
     * 初始化AutoCoder客户端
     * 
     * @throws AutoCoderException 如果无法使用AutoCoder SDK
     */
    public AutoCoderClient() throws AutoCoderException {
        this(new SDKConfig());
    }
    
    /**
     * 初始化AutoCoder客户端
     * 
     * @param config SDK配置对象，如果为null则使用默认配置
     * @throws AutoCoderException 如果配置无效或无法使用AutoCoder SDK
     */
    public AutoCoderClient(SDKConfig config) throws AutoCoderException {
        // A null config falls back to a default SDKConfig, so later code never checks config for
        // null.
        this.config = config != null ? config : new SDKConfig();
        this.sdkAvailable = false; // Java SDK总是使用subprocess
        this.processManager = new ProcessManager();
        
        try {
            // A validation failure is rewrapped as AutoCoderException, keeping the original as the
            // cause.
            this.config.validate();
        } catch (ValidationException e) {
            throw new AutoCoderException("配置验证失败: " + e.getMessage(), e);
        }
        
        // 检查是否可以使用auto-coder.run命令
        if (!canUseSubprocess()) {
            // Construction fails outright when the probe fails, so an existing client implies the
            // command ran successfully at least once.
            throw new AutoCoderException(
                "无法使用AutoCoder SDK: 无法找到auto-coder.run命令。请确保已安装auto-coder并且命令在PATH中可用。"
            );
        }
    }
    
    /**
     * 检查是否可以使用auto-coder.run命令
     * 
     * @return 是否可用
     */
    private boolean canUseSubprocess() {
        try {
            // The command counts as usable only if it starts, finishes --help within 600 seconds
            // and exits with 0. A start failure, for example when the command is not on PATH, is
            // caught below and gives false.
            ProcessBuilder pb = new ProcessBuilder("auto-coder.run", "--help");
            Process process = pb.start();
            boolean finished = process.waitFor(600, TimeUnit.SECONDS);
            if (!finished) {
                // A hung probe is killed. Because finished is false, the && below short-circuits
                // and exitValue is never read for it.
                process.destroyForcibly();
            }
            return finished && process.exitValue() == 0;
        } catch (Exception e) {
            logger.debug("Failed to check auto-coder.run availability", e);
            return false;
        }
    }
    
    /**
     * 执行一次AutoCoder查询
     * 
     * @param prompt 查询提示
     * @param options 查询选项，如果为null则使用默认选项
     * @return 查询结果流
     * @throws AutoCoderException 如果执行过程中发生错误
     */
    public Stream<QueryResult> query(String prompt, QueryOptions options) throws AutoCoderException {
        try {
            // Merging happens before validate, so validation and the input-format choice both see
            // the values supplied by the client config.
            QueryOptions queryOpts = options != null ? options : new QueryOptions();
            
            // 合并配置选项
            QueryOptions mergedOpts = queryOpts.mergeWithConfig(config);
            
            // 验证选项
            mergedOpts.validate();
            
            // 处理输入格式
            String processedPrompt = processInput(prompt, mergedOpts.getInputFormat());
            
            // 使用subprocess执行
            return executeViaSubprocess(processedPrompt, mergedOpts);
            
        } catch (ValidationException e) {
            // Validation errors and other AutoCoderExceptions pass through unchanged; any other
            // exception is wrapped with its message and cause.
            throw e;
        } catch (Exception e) {
            if (e instanceof AutoCoderException) {
                throw (AutoCoderException) e;
            }
            throw new AutoCoderException("执行查询时发生错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通过subprocess方式执行查询
     */
    private Stream<QueryResult> executeViaSubprocess(String prompt, QueryOptions options) throws ExecutionException {
        try {
            // 构建命令
            List<String> cmd = new ArrayList<>();
            cmd.add("auto-coder.run");
            // The argument list comes entirely from the options, placed after the command name.
            cmd.addAll(options.buildCommandArgs());
            
            // 启动进程，每个查询使用独立的进程管理器，客户端保留最新的一个
            ProcessManager pm = new ProcessManager();
            // Stored before the process starts so that abort and isRunning refer to this query
            // from the moment it launches.
            processManager = pm;
            // The prompt is handed to the process along with the working directory and a limit of
            // 28800 seconds, which is eight hours.
            pm.startProcess(cmd, prompt, options.getCwd(), 28800);
            
            // 处理输出
            if ("json".equals(options.getOutputFormat())) {
                return handleJsonOutput(pm);
            } else {
                return handleTextOutput(pm);
            }
            
        } catch (Exception e) {
            if (e instanceof ExecutionException) {
                throw (ExecutionException) e;
            }
            // For other failures only the message is carried into the ExecutionException.
            throw new ExecutionException("Subprocess执行失败: " + e.getMessage());
        }
    }
    
    private Stream<QueryResult> handleJsonOutput(ProcessManager pm) {
        // Stream.generate with limit(1) makes a single-element lazy stream, so the process output
        // is read only when a terminal operation pulls that element. Every failure inside becomes
        // an error result rather than an exception.
        return Stream.generate(new Supplier<QueryResult>() {
            @Override
            public QueryResult get() {
                try {
                    // Stdout is drained completely before stderr is read and before waiting for
                    // the exit code.
                    List<String> outputLines = pm.streamOutput().collect(Collectors.toList());
                    String stderr = "";
                    try {
                        stderr = pm.readStderr();
                    } catch (IOException e) {
                        // Ignore
                    }
                    
                    // A null exit code is reported as a timeout. A non-zero code reports stderr if
                    // it has text; for example, exit 2 with empty stderr gives "命令执行失败，退出码: 2".
                    CompletableFuture<Integer> exitCodeFuture = pm.waitForCompletion(28800);
                    Integer exitCode = exitCodeFuture.get(28800, TimeUnit.SECONDS);
                    
                    if (exitCode == null) {
                        return QueryResults.errorResult("进程执行超时");
                    } else if (exitCode != 0) {
                        String errorMsg = !stderr.isEmpty() ? stderr : "命令执行失败，退出码: " + exitCode;
                        return QueryResults.errorResult(errorMsg);
                    }
                    
                    // The lines are rejoined with newlines so that a JSON document printed across
                    // several lines parses as one.
                    String fullOutput = String.join("\n", outputLines);
                    
                    // Output that is empty or only whitespace after a successful exit is an error
                    // result, not a parse attempt.
                    if (fullOutput.trim().isEmpty()) {
                        return QueryResults.errorResult("无输出内容");
                    }
                    
                    try {
                        QueryResponse response = parseJsonResponse(fullOutput);
                        return QueryResults.jsonResult(response);
                    } catch (Exception e) {
                        return QueryResults.errorResult("JSON解析失败: " + e.getMessage());
                    }
                    
                } catch (Exception e) {
                    return QueryResults.errorResult("进程执行异常: " + e.getMessage());
                }
            }
        }).limit(1);
    }
    
    private Stream<QueryResult> handleTextOutput(ProcessManager pm) {
        // Each stdout line becomes its own text result as it is read; the exit code is checked
        // only when the stream is closed.
        return pm.streamOutput()
            .map(line -> QueryResults.textResult(line))
            .onClose(new Runnable() {
                @Override
                public void run() {
                    // The close handler waits up to 28800 seconds and throws a RuntimeException on
                    // timeout or a non-zero exit. A caller that closes the stream, as quickQuery
                    // does, sees the failure; one that never closes it does not.
                    try {
                        CompletableFuture<Integer> exitCodeFuture = pm.waitForCompletion(28800);
                        Integer exitCode = exitCodeFuture.get(28800, TimeUnit.SECONDS);
                        if (exitCode == null) {
                            throw new RuntimeException("进程执行超时");
                        } else if (exitCode != 0) {
                            throw new RuntimeException("命令执行失败，退出码: " + exitCode);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
    }
    
    /**
     * 解析JSON响应为QueryResponse对象
     */
    @SuppressWarnings("unchecked")
    private QueryResponse parseJsonResponse(String jsonStr) throws JsonProcessingException {
        // Keys missing from the JSON leave the matching response fields untouched. An absent or
        // non-array "events" gives an empty event list.
        JsonNode data = JsonUtils.parseJson(jsonStr);
        
        QueryResponse response = new QueryResponse();
        
        // 解析事件列表
        List<StreamEvent> events = new ArrayList<>();
        if (data.has("events") && data.get("events").isArray()) {
            for (JsonNode eventData : data.get("events")) {
                StreamEvent event = new StreamEvent();
                
                if (eventData.has("event_type")) {
                    event.setEventType(eventData.get("event_type").asText());
                }
                if (eventData.has("data")) {
                    JsonNode dataNode = eventData.get("data");
                    // Jackson converts each event's "data" node into a plain Map.
                    Map<String, Object> dataMap = JsonUtils.getObjectMapper()
                        .convertValue(dataNode, Map.class);
                    event.setData(dataMap);
                }
                if (eventData.has("session_id")) {
                    event.setSessionId(eventData.get("session_id").asText());
                }
                // The timestamp is the moment of parsing; no time is read from the JSON.
                event.setTimestamp(LocalDateTime.now());
                
                events.add(event);
            }
        }
        response.setEvents(events);
        
        // 解析摘要信息
        if (data.has("summary")) {
            JsonNode summaryData = data.get("summary");
            // The summary object is bound onto QuerySummary field by field by Jackson.
            QuerySummary summary = JsonUtils.getObjectMapper()
                .convertValue(summaryData, QuerySummary.class);
            response.setSummary(summary);
        }
        
        // 设置其他字段
        if (data.has("session_id")) {
            response.setSessionId(data.get("session_id").asText());
        }
        if (data.has("execution_time")) {
            // execution_time is read as a double, for example 1.5.
            response.setExecutionTime(data.get("execution_time").asDouble());
        }
        
        return response;
    }
    
    /**
     * 处理输入内容，根据inputFormat进行格式化
     */
    private String processInput(String content, String inputFormat) throws JsonProcessingException {
        // Text input is passed through unchanged. So is input of any unrecognised or null format,
        // through the final return.
        if ("text".equals(inputFormat)) {
            return content;
        }
        
        if ("json".equals(inputFormat)) {
            try {
                // Examples for json input: {"prompt":"hi"} gives "hi", {"message":{"content":"c"}}
                // gives "c", {"message":"m"} gives "m", and {"other":1} returns the raw input.
                JsonNode data = JsonUtils.parseJson(content);
                // Arrays and scalar JSON values are returned as the original text, not extracted.
                if (!data.isObject()) {
                    // 如果不是JSON对象，直接返回原始内容
                    return content;
                }
                // 从JSON数据中提取prompt
                if (data.has("prompt")) {
                    return data.get("prompt").asText();
                }
                // 如果有message字段，取其内容
                if (data.has("message")) {
                    // A message object is used only if it has "content" and a textual message is
                    // used directly; any other shape falls through to the raw input.
                    JsonNode message = data.get("message");
                    if (message.isObject() && message.has("content")) {
                        return message.get("content").asText();
                    }
                    if (message.isTextual()) {
                        return message.asText();
                    }
                }
                // 如果都没有，返回原始内容
                return content;
            } catch (JsonProcessingException e) {
                // 如果不是有效的JSON，直接返回原始内容
                return content;
            }
        }
        
        return content;
    }
    
    /**
     * 快速查询，直接返回文本结果
     */
    public String quickQuery(String prompt, QueryOptions options) throws AutoCoderException {
        QueryOptions opts = options != null ? options : new QueryOptions();
        // The output format is set on the object passed in, so the caller's options are changed by
        // this call.
        opts.setOutputFormat("text");
        
        Stream<QueryResult> results = query(prompt, opts);
        // Collecting drains stdout line by line. An exit failure raised when the stream is closed
        // surfaces as an unchecked RuntimeException, not as AutoCoderException.
        List<String> lines = results
            .filter(QueryResult::isText)
            .map(QueryResult::asText)
            .collect(Collectors.toList());
        // 关闭结果流，等待进程结束并检查退出码
        results.close();
        
        return String.join("\n", lines);
    }
    
    /**
     * JSON查询，直接返回JSON对象
     */
    public QueryResponse jsonQuery(String prompt, QueryOptions options) throws AutoCoderException {
        QueryOptions opts = options != null ? options : new QueryOptions();
        // The output format is set on the caller's object here too.
        opts.setOutputFormat("json");
        
        // In json mode the stream holds at most one element; the first non-text result is
        // returned, and an empty stream leads to the exception below.
        Optional<QueryResult> result = query(prompt, opts)
            .filter(new Predicate<QueryResult>() {
                @Override
                public boolean test(QueryResult r) {
                    return !r.isText();
                }
            })
            .findFirst();
        
        if (result.isPresent()) {
            return result.get().asJson();
        } else {
            throw new AutoCoderException("未收到JSON响应");
        }
    }
    
    /**
     * 从文件读取输入并执行查询
     * 
     * @param filePath 输入文件路径
     * @param options 查询选项
     * @return 查询结果流
     * @throws AutoCoderException 如果执行过程中发生错误
     */
    public Stream<QueryResult> queryFromFile(String filePath, QueryOptions options) throws AutoCoderException {
        try {
            // The whole file is read, decoded as UTF-8 and trimmed, so a whitespace-only file
            // counts as empty.
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            String content = new String(bytes, "UTF-8").trim();
            if (content.isEmpty()) {
                throw new AutoCoderException("文件 " + filePath + " 为空");
            }
            
            QueryOptions queryOpts = options != null ? options : new QueryOptions();
            // The prompt is processed here with the unmerged options, and query processes it again
            // with the merged ones. For example, a json file holding {"prompt":"hi"} becomes "hi";
            // on the second pass "hi" is not valid JSON, so it stays unchanged.
            String processedPrompt = processInput(content, queryOpts.getInputFormat());
            return query(processedPrompt, queryOpts);
            
        } catch (JsonProcessingException e) {
            throw new AutoCoderException("输入处理失败: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new AutoCoderException("从文件读取失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 配置AutoCoder
     * 
     * @param configDict 配置字典
     * @return 配置操作结果
     */
    public ConfigResult configure(Map<String, String> configDict) {
        // A null or empty map is rejected before any process is started.
        if (configDict == null || configDict.isEmpty()) {
            return ConfigResult.errorResult("配置参数不能为空");
        }
        
        // 构建命令参数
        List<String> configArgs = configDict.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.toList());
        
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add("auto-coder.run");
            cmd.add("config");
            cmd.addAll(configArgs);
            
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            // The config command gets 30 seconds; on timeout it is killed and reported as an
            // error.
            boolean finished = process.waitFor(30, TimeUnit.SECONDS);
            
            if (!finished) {
                process.destroyForcibly();
                return ConfigResult.errorResult("配置命令执行超时");
            }
            
            // On success the stdout text is returned together with the arguments that were sent.
            // On failure stderr is preferred, with the exit code as the fallback message.
            if (process.exitValue() == 0) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String output = reader.lines().collect(Collectors.joining("\n"));
                    return ConfigResult.successResult(output, configArgs);
                }
            } else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String error = reader.lines().collect(Collectors.joining("\n"));
                    return ConfigResult.errorResult(!error.isEmpty() ? error : 
                        "配置失败，退出码: " + process.exitValue());
                }
            }
        } catch (Exception e) {
            // Every exception is turned into an error result, so this method does not throw.
            return ConfigResult.errorResult("执行配置命令时发生错误: " + e.getMessage());
        }
    }
    
    /**
     * 获取AutoCoder版本信息
     * 
     * @return 版本字符串
     */
    public String getVersion() {
        try {
            // The version check is allowed 10 seconds. Any failure returns "unknown", which
            // checkAvailability treats as the sign that no version is available.
            ProcessBuilder pb = new ProcessBuilder("auto-coder.run", "--version");
            Process process = pb.start();
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            
            if (!finished) {
                process.destroyForcibly();
                return "unknown";
            }
            
            if (process.exitValue() == 0) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    return reader.lines().collect(Collectors.joining("\n")).trim();
                }
            } else {
                return "unknown";
            }
        } catch (Exception e) {
            logger.debug("Failed to get version", e);
            return "unknown";
        }
    }
    
    /**
     * 中止当前正在执行的查询（优雅关闭）
     * 
     * @return 进程管理器的中止结果
     */
    public boolean abort() {
        // Delegates a graceful stop to the most recently started manager; the meaning of the
        // returned flag comes from ProcessManager.
        return processManager.abort(false);
    }
    
    /**
     * 强制中止当前正在执行的查询
     * 
     * @return 进程管理器的中止结果
     */
    public boolean abortForce() {
        // Same as abort, but with the forced flag set.
        return processManager.abort(true);
    }
    
    /**
     * 检查是否有正在执行的查询
     * 
     * @return true表示有正在执行的查询，false表示没有
     */
    public boolean isRunning() {
        // Reports only on the most recent query, because each new query replaces the manager.
        return processManager.isProcessRunning();
    }
    
    /**
     * 获取当前进程信息
     * 
     * @return 进程信息
     */
    public ProcessManager.ProcessInfo getProcessInfo() {
        return processManager.getProcessInfo();
    }
    
    /**
     * 检查SDK的可用性
     * 
     * @return 包含可用性信息的Map
     */
    public Map<String, Boolean> checkAvailability() {
        // sdk_available is always false. The other two entries each start a probe process, so this
        // call can block for up to 600 plus 10 seconds.
        Map<String, Boolean> availability = new HashMap<>();
        availability.put("sdk_available", false);
        availability.put("subprocess_available", canUseSubprocess());
        
        // 检查版本信息
        String version = getVersion();
        availability.put("version_available", !"unknown".equals(version));
        
        return availability;
    }
}
