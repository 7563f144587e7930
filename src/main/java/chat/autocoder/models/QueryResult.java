package chat.autocoder.models;

/**
 * 查询结果类
 */
public interface QueryResult {
    /**
     * 判断结果类型
     */
    boolean isText();
    
    /**
     * 获取文本内容
     */
    String asText();
    
    /**
     * 获取JSON响应对象
     */
    QueryResponse asJson();
}
