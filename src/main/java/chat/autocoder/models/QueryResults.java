/*
 * Static factories that build QueryResult instances, including an error result shaped like a
 * parsed JSON response.
 */
package chat.autocoder.models;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询结果工厂类
 */
public class QueryResults {
    
    /**
     * 创建文本结果
     */
    public static QueryResult textResult(String content) {
        return new TextResult(content);
    }
    
    /**
     * 创建JSON结果
     */
    public static QueryResult jsonResult(QueryResponse response) {
        return new JsonResult(response);
    }
    
    /**
     * 创建错误结果
     */
    public static QueryResult errorResult(String errorMsg) {
        // 创建错误响应
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("error", errorMsg);
        
        StreamEvent errorEvent = new StreamEvent("error", errorData);
        
        // The response holds one error event and a summary counting one event and one error, so
        // hasErrors is true and isText is false.
        QueryResponse response = new QueryResponse();
        // Arrays.asList returns a fixed-size list, so no events can be added to this response
        // afterwards.
        response.setEvents(Arrays.asList(errorEvent));
        
        QuerySummary summary = new QuerySummary();
        summary.setTotalEvents(1);
        summary.setErrorEvents(1);
        response.setSummary(summary);
        
        return new JsonResult(response);
    }
}
