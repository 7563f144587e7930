/*
 * Wraps a fixed string as a QueryResult that always reports itself as text; asJson returns null,
 * so only asText yields the content.
 */
package chat.autocoder.models;

/**
 * 文本结果实现
 */
class TextResult implements QueryResult {
    private final String content;

    public TextResult(String content) {
        this.content = content;
    }

    @Override
    public boolean isText() { return true; }
    @Override
    public String asText() { return content; }
    @Override
    public QueryResponse asJson() { return null; }
}
