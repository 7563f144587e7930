/*
 * Runs many prompts through one shared AutoCoderClient on a fixed-size thread pool and returns
 * their results in input order. Each task calls the client's jsonQuery or quickQuery depending on
 * the options' output format. Any exception becomes a result instead of failing the whole batch.
 * The pool lives as long as the manager, and shutdown must be called to release its threads.
 */
package chat.autocoder;

import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.QueryResult;
import chat.autocoder.models.QueryResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量查询管理器，支持并发处理多个查询
 */
public class BatchQueryManager {
    private static final Logger logger = LoggerFactory.getLogger(BatchQueryManager.class);

    private final AutoCoderClient client;
    /**
     * Number of pool threads, and so the most queries that run at once.
     */
    private final int maxConcurrency;
    private final ExecutorService executorService;

    /**
     * 初始化批量查询管理器
     * 
     * @param client AutoCoderClient实例
     * @param maxConcurrency 最大并发数
     */
    public BatchQueryManager(AutoCoderClient client, int maxConcurrency) {
        this.client = client;
        // A zero or negative value falls back to 3; for example, 0 gives a pool of 3 threads.
        this.maxConcurrency = maxConcurrency > 0 ? maxConcurrency : 3;
        this.executorService = Executors.newFixedThreadPool(this.maxConcurrency);
    }
    
    /**
     * 初始化批量查询管理器（使用默认并发数）
     * 
     * @param client AutoCoderClient实例
     */
    public BatchQueryManager(AutoCoderClient client) {
        this(client, 3);
    }

    /**
     * 批量执行查询
     * 
     * @param prompts 提示词列表
     * @param options 通用查询选项
     * @return 查询结果列表，顺序与输入一致
     */
    public List<QueryResult> batchQuery(List<String> prompts, QueryOptions options) {
        if (prompts == null || prompts.isEmpty()) {
            return new ArrayList<>();
        }

        // Futures are kept in submission order so that results can be read back in the order of
        // the prompts.
        List<CompletableFuture<QueryResult>> futures = new ArrayList<>();

        for (int i = 0; i < prompts.size(); i++) {
            String prompt = prompts.get(i);
            // Captured as a final copy for the lambda; messages show it 1-based.
            final int index = i;
            
            CompletableFuture<QueryResult> future = CompletableFuture.supplyAsync(() -> {
                try {
                    // 根据输出格式类型返回不同结果
                    if ("json".equals(options != null ? options.getOutputFormat() : "text")) {
                        return QueryResults.jsonResult(client.jsonQuery(prompt, options));
                    } else {
                        String result = client.quickQuery(prompt, options);
                        return QueryResults.textResult(result);
                    }
                } catch (Exception e) {
                    logger.warn("Batch query {} failed: {}", index + 1, e.getMessage());
                    // A failure in json mode gives an error result numbered by position; for
                    // example, the second prompt gives "查询 2 失败: ...". In text mode it gives a
                    // text result starting with "错误: ", which batchQuickQuery passes through as
                    // text.
                    if ("json".equals(options != null ? options.getOutputFormat() : "text")) {
                        return QueryResults.errorResult("查询 " + (index + 1) + " 失败: " + e.getMessage());
                    } else {
                        return QueryResults.textResult("错误: " + e.getMessage());
                    }
                }
            }, executorService);
            
            futures.add(future);
        }

        // 收集结果，保持原始顺序
        List<QueryResult> results = new ArrayList<>();
        for (CompletableFuture<QueryResult> future : futures) {
            try {
                // Waits up to 300 seconds for each future in turn, so the waits can add up across
                // the batch. A timeout records an error result but does not cancel the task, which
                // keeps its pool thread.
                results.add(future.get(300, TimeUnit.SECONDS));
            } catch (Exception e) {
                logger.error("Failed to get batch query result", e);
                results.add(QueryResults.errorResult("查询超时或失败: " + e.getMessage()));
            }
        }

        return results;
    }

    /**
     * 批量快速查询
     * 
     * @param prompts 提示词列表
     * @param options 通用查询选项
     * @return 文本结果列表，顺序与输入一致
     */
    public List<String> batchQuickQuery(List<String> prompts, QueryOptions options) {
        QueryOptions opts = options != null ? options : new QueryOptions();
        // The caller's options object is switched to text in place.
        opts.setOutputFormat("text");

        List<QueryResult> results = batchQuery(prompts, opts);
        
        return results.stream()
            .map(new Function<QueryResult, String>() {
                @Override
                public String apply(QueryResult result) {
                    // Any result that is not text becomes the fixed string "查询失败".
                    return result.isText() ? result.asText() : "查询失败";
                }
            })
            .collect(Collectors.toList());
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        // Stops accepting tasks, waits 10 seconds for running ones, and then interrupts them. If
        // this thread is interrupted while waiting, its interrupt flag is restored.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executorService.shutdownNow();
        }
    }
}
