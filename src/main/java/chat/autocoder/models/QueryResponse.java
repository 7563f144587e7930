/*
 * Models the JSON response of a query, bound by Jackson: an event list, a summary, a session ID
 * and an execution time. The helper methods scan the events by their type string. One walks
 * backwards to find a final result, one concatenates content, and two look for error events. All
 * four treat a null event list as empty.
 */
package chat.autocoder.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询响应JSON结构
 */
public class QueryResponse {
    
    @JsonProperty("events")
    private List<StreamEvent> events;
    
    @JsonProperty("summary")
    private QuerySummary summary;
    
    @JsonProperty("session_id")
    private String sessionId;
    
    @JsonProperty("execution_time")
    private Double executionTime;
    
    /**
     * 获取最终结果
     */
    public String getFinalResult() {
        // Scans from the last event backwards and returns the first result found, so a later event
        // wins. For example, events [completion with result A, AttemptCompletionTool call with
        // result B] give B.
        if (events != null) {
            for (int i = events.size() - 1; i >= 0; i--) {
                StreamEvent event = events.get(i);
                
                if ("completion".equals(event.getEventType())) {
                    Object result = event.getData().get("result");
                    // A completion without a result does not stop the scan, and earlier events are
                    // still checked.
                    if (result != null) {
                        return result.toString();
                    }
                } else if ("tool_call".equals(event.getEventType())) {
                    Object toolName = event.getData().get("tool_name");
                    if ("AttemptCompletionTool".equals(toolName)) {
                        // args is expected to be a map. A value of another type throws
                        // ClassCastException at the cast.
                        @SuppressWarnings("unchecked")
                        Map<String, Object> args = (Map<String, Object>) event.getData().get("args");
                        if (args != null) {
                            Object result = args.get("result");
                            if (result != null) {
                                return result.toString();
                            }
                        }
                    }
                }
            }
        }
        
        // Returns an empty string, not null, when no event carries a result.
        return "";
    }
    
    /**
     * 获取所有内容
     */
    public String getAllContent() {
        StringBuilder content = new StringBuilder();
        
        if (events != null) {
            for (StreamEvent event : events) {
                if ("content".equals(event.getEventType())) {
                    Object eventContent = event.getData().get("content");
                    if (eventContent != null) {
                        // The pieces are joined in event order with no separator.
                        content.append(eventContent.toString());
                    }
                }
            }
        }
        
        return content.toString();
    }
    
    /**
     * 检查是否有错误
     */
    public boolean hasErrors() {
        if (events != null) {
            for (StreamEvent event : events) {
                // True for any error event, even one without a message, so this can be true while
                // getErrorMessages returns an empty list.
                if ("error".equals(event.getEventType())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 获取所有错误消息
     */
    public List<String> getErrorMessages() {
        List<String> errors = new ArrayList<>();
        
        if (events != null) {
            for (StreamEvent event : events) {
                if ("error".equals(event.getEventType())) {
                    Object errorMsg = event.getData().get("error");
                    // Null and empty error values are skipped.
                    if (errorMsg != null && !errorMsg.toString().isEmpty()) {
                        errors.add(errorMsg.toString());
                    }
                }
            }
        }
        
        return errors;
    }
    
    // Getters and Setters
    public List<StreamEvent> getEvents() { return events; }
    public void setEvents(List<StreamEvent> events) { this.events = events; }
    
    public QuerySummary getSummary() { return summary; }
    public void setSummary(QuerySummary summary) { this.summary = summary; }
    
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    
    public Double getExecutionTime() { return executionTime; }
    public void setExecutionTime(Double executionTime) { this.executionTime = executionTime; }
}
