/*
 * Keeps one ObjectMapper for the whole program, which skips unknown properties when binding to
 * classes. It is exposed both for tree parsing and for direct use.
 */
package chat.autocoder.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具类，提供共享的ObjectMapper
 */
public class JsonUtils {
    
    // CLI可能返回模型中未声明的字段，忽略这些字段
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
    /**
     * 解析JSON字符串
     */
    public static JsonNode parseJson(String json) throws JsonProcessingException {
        // Reads into a generic tree, so no model binding happens here. Malformed input throws
        // JsonProcessingException.
        return OBJECT_MAPPER.readTree(json);
    }
    
    /**
     * 获取共享的ObjectMapper
     */
    public static ObjectMapper getObjectMapper() { return OBJECT_MAPPER; }
}
