/*
 * Holds six event counts as ints that Jackson maps to snake_case keys such as "total_events" and
 * "tool_call_events". The class only stores and returns values: nothing keeps totalEvents equal to
 * the sum of the other five, and a key absent from parsed JSON leaves its field at 0.
 */
package chat.autocoder.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 查询摘要类，包含事件统计信息
 */
public class QuerySummary {
    /**
     * Set independently of the per-type counters below, so code that builds a summary has to fill
     * it itself.
     */
    @JsonProperty("total_events")
    private int totalEvents;

    @JsonProperty("start_events")
    private int startEvents;

    @JsonProperty("completion_events")
    private int completionEvents;

    @JsonProperty("error_events")
    private int errorEvents;

    @JsonProperty("content_events")
    private int contentEvents;

    @JsonProperty("tool_call_events")
    private int toolCallEvents;

    // Getters and Setters
    public int getTotalEvents() { return totalEvents; }
    public void setTotalEvents(int totalEvents) { this.totalEvents = totalEvents; }

    public int getStartEvents() { return startEvents; }
    public void setStartEvents(int startEvents) { this.startEvents = startEvents; }

    public int getCompletionEvents() { return completionEvents; }
    public void setCompletionEvents(int completionEvents) { this.completionEvents = completionEvents; }

    public int getErrorEvents() { return errorEvents; }
    public void setErrorEvents(int errorEvents) { this.errorEvents = errorEvents; }

    public int getContentEvents() { return contentEvents; }
    public void setContentEvents(int contentEvents) { this.contentEvents = contentEvents; }

    public int getToolCallEvents() { return toolCallEvents; }
    public void setToolCallEvents(int toolCallEvents) { this.toolCallEvents = toolCallEvents; }
}
