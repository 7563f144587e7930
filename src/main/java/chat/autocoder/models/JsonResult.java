/*
 * Package-private QueryResult that wraps a parsed QueryResponse. It reports itself as non-text and
 * returns an empty string from asText.
 */
package chat.autocoder.models;

/**
 * JSON结果实现类
 */
class JsonResult implements QueryResult {
    
    private final QueryResponse response;
    
    public JsonResult(QueryResponse response) {
        this.response = response;
    }
    
    @Override
    public boolean isText() {
        return false;
    }
    
    @Override
    public String asText() {
        return "";
    }
    
    @Override
    public QueryResponse asJson() {
        return response;
    }
}
