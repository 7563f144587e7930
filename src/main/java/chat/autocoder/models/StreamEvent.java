/*
 * Holds one event from CLI output as a mutable bean. Jackson maps it through the snake_case keys
 * in its JsonProperty annotations, and the payload is a free-form map from string keys to
 * arbitrary values.
 */
package chat.autocoder.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * 流式事件类，表示CLI输出中的单个事件
 */
public class StreamEvent {
    
    /**
     * The JSON key comes from the annotation, not the field name. Renaming the field leaves
     * parsing unchanged, but editing the annotation changes which key is read.
     */
    @JsonProperty("event_type")
    private String eventType;
    
    /**
     * Starts as an empty map, so events from the no-arg constructor, or JSON without a data key,
     * have a non-null map. The two-argument constructor and setData can still store null.
     */
    @JsonProperty("data")
    private Map<String, Object> data = new HashMap<>();
    
    @JsonProperty("session_id")
    private String sessionId;
    
    @JsonProperty("timestamp")
    private LocalDateTime timestamp;
    
    public StreamEvent() {
    }
    
    public StreamEvent(String eventType, Map<String, Object> data) {
        this.eventType = eventType;
        this.data = data;
    }
    
    // Getters and Setters
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    
    public Map<String, Object> getData() { return data; }
    public void setData(Map<String, Object> data) { this.data = data; }
    
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    
    public LocalDateTime getTimestamp() { return timestamp; }
    public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
}
