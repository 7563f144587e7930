/*
 * Wraps an AutoCoderClient so that consecutive queries form one conversation, by adjusting each
 * call's options before delegating. The first query carries the optional session id, and every
 * later query asks the command to continue the session instead. quickQuery and jsonQuery set the
 * output format and then go through query, so they advance the same first-query state.
 */
package chat.autocoder;

import chat.autocoder.exceptions.AutoCoderException;
import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.QueryResponse;
import chat.autocoder.models.QueryResult;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 会话管理器，支持多轮对话
 */
public class SessionManager {
    private final AutoCoderClient client;
    private final String sessionId;
    /**
     * Starts true, is cleared on the first query and is never set back; it is read and written
     * only while holding this object's lock.
     */
    private boolean firstQuery;
    
    /**
     * 初始化会话管理器
     * 
     * @param client AutoCoderClient实例
     * @param sessionId 可选的会话ID，可以为null
     */
    public SessionManager(AutoCoderClient client, String sessionId) {
        this.client = client;
        this.sessionId = sessionId;
        this.firstQuery = true;
    }
    
    /**
     * 初始化会话管理器（不指定会话ID）
     * 
     * @param client AutoCoderClient实例
     */
    public SessionManager(AutoCoderClient client) {
        this(client, null);
    }

    /**
     * 在会话中执行查询
     * 
     * @param prompt 查询提示
     * @param options 查询选项，第一次查询时用于设置会话参数
     * @return 查询结果流
     * @throws AutoCoderException 如果执行过程中发生错误
     */
    public Stream<QueryResult> query(String prompt, QueryOptions options) throws AutoCoderException {
        // The options object passed in is modified below, so session settings stick to it after
        // the call.
        QueryOptions queryOpts = options != null ? options : new QueryOptions();

        // 第一次查询设置会话ID，后续查询启用继续会话
        synchronized (this) {
            // The lock ensures that two concurrent first calls cannot both take the first branch.
            // For example, with id "s", call 1 sets sessionId "s" and call 2 sets continueSession.
            if (firstQuery) {
                if (sessionId != null) {
                    queryOpts.setSessionId(sessionId);
                }
                // The flag is cleared before the client runs, so even a first query that fails
                // makes the next call continue the session.
                firstQuery = false;
            } else {
                queryOpts.setContinueSession(true);
            }
        }

        return client.query(prompt, queryOpts);
    }

    /**
     * 在会话中执行快速查询
     * 
     * @param prompt 查询提示
     * @param options 查询选项
     * @return 响应文本
     * @throws AutoCoderException 如果执行过程中发生错误
     */
    public String quickQuery(String prompt, QueryOptions options) throws AutoCoderException {
        QueryOptions opts = options != null ? options : new QueryOptions();
        // Forces text output on the caller's options before the call goes through query.
        opts.setOutputFormat("text");

        Stream<QueryResult> results = query(prompt, opts);
        List<String> lines = results
            .filter(QueryResult::isText)
            .map(QueryResult::asText)
            .collect(Collectors.toList());
        // 关闭结果流，等待进程结束并检查退出码
        results.close();
        
        return String.join("\n", lines);
    }

    /**
     * 在会话中执行JSON查询
     * 
     * @param prompt 查询提示
     * @param options 查询选项
     * @return QueryResponse对象
     * @throws AutoCoderException 如果执行过程中发生错误
     */
    public QueryResponse jsonQuery(String prompt, QueryOptions options) throws AutoCoderException {
        QueryOptions opts = options != null ? options : new QueryOptions();
        opts.setOutputFormat("json");

        // Takes the first non-text result of the single-element json stream; an empty stream leads
        // to the exception below.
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
}
