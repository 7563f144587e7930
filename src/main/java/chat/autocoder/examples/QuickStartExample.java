/*
 * Runs a minimal demo: builds a default client, prints its version, sends one prompt through
 * quickQuery and prints the returned text, then sends another through jsonQuery and prints only
 * the parsed response's final result.
 */
package chat.autocoder.examples;

import chat.autocoder.AutoCoderClient;
import chat.autocoder.exceptions.AutoCoderException;
import chat.autocoder.models.QueryResponse;

/**
 * 快速入门示例：创建客户端，执行一次快速查询和一次JSON查询
 */
public class QuickStartExample {
    /**
     * Any AutoCoderException from the client is not caught and ends main with that exception.
     */
    public static void main(String[] args) throws AutoCoderException {
        AutoCoderClient client = new AutoCoderClient();
        System.out.println("版本: " + client.getVersion());
        
        System.out.println("快速查询:");
        System.out.println(client.quickQuery("写一个Hello World程序", null));
        
        QueryResponse response = client.jsonQuery("解释什么是递归", null);
        System.out.println("JSON查询最终结果:");
        System.out.println(response.getFinalResult());
        
        // ProcessManager的线程池会在JSON查询后保留约一分钟，这里立即退出
        System.exit(0);
    }
}
