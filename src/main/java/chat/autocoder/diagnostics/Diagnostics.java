/*
 * Runs a fixed set of health checks for the SDK and gathers them into a DiagnosticResult that can
 * print a console report. runDiagnostics calls each private check in turn. The checks launch the
 * auto-coder.run command as a child process with --help and with --version, send a trivial query
 * through AutoCoderClient, validate a fresh SDKConfig and probe the working directory. Every check
 * catches its own exceptions and logs them at debug level, so a failure becomes false or "unknown"
 * rather than stopping the run.
 */
package chat.autocoder.diagnostics;

import chat.autocoder.AutoCoderClient;
import chat.autocoder.models.QueryOptions;
import chat.autocoder.models.SDKConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoCoder SDK诊断工具
 */
public class Diagnostics {
    
    private static final Logger logger = LoggerFactory.getLogger(Diagnostics.class);
    
    /**
     * 运行完整的诊断检查
     */
    public static DiagnosticResult runDiagnostics() {
        DiagnosticResult result = new DiagnosticResult();
        
        // 检查命令可用性
        result.commandAvailable = checkCommandAvailability();
        
        // 检查版本信息
        result.version = getVersion();
        // getVersion returns the string "unknown" on every failure path, so any other value counts
        // as available, whatever the output says.
        result.versionAvailable = !"unknown".equals(result.version);
        
        // 检查SDK功能
        result.sdkFunctional = checkSDKFunctionality();
        
        // 检查配置
        result.configValid = checkConfiguration();
        
        // 检查权限
        result.permissions = checkPermissions();
        
        // 计算整体状态
        result.overall = result.commandAvailable && 
                        result.versionAvailable && 
                        result.sdkFunctional && 
                        result.configValid;
        
        // The overall flag ignores the permissions map. It is true only when the command, version,
        // SDK query and configuration checks all passed.
        return result;
    }
    
    /**
     * 检查命令可用性
     */
    private static boolean checkCommandAvailability() {
        // Success means the process exits with code 0 within 600 seconds. A failure to start, such
        // as the command not being on PATH, lands in the catch and gives false.
        try {
            ProcessBuilder pb = new ProcessBuilder("auto-coder.run", "--help");
            Process process = pb.start();
            
            boolean finished = process.waitFor(600, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            // The && short-circuits, so exitValue is read only when the process has finished.
            // Calling it on a still-running process would throw IllegalThreadStateException.
            return finished && process.exitValue() == 0;
        } catch (Exception e) {
            logger.debug("Command availability check failed", e);
            return false;
        }
    }
    
    /**
     * 获取版本信息
     */
    private static String getVersion() {
        try {
            ProcessBuilder pb = new ProcessBuilder("auto-coder.run", "--version");
            Process process = pb.start();
            
            // Waits at most 10 seconds, much shorter than the help check. A slower command is
            // killed and reported as unknown.
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "unknown";
            }
            
            if (process.exitValue() != 0) {
                return "unknown";
            }
            
            // Only the first line of standard output is taken as the version, and it is read after
            // the process has exited. Empty output gives "unknown".
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                return line != null ? line : "unknown";
            }
        } catch (Exception e) {
            logger.debug("Version check failed", e);
            return "unknown";
        }
    }
    
    /**
     * 检查SDK功能
     */
    private static boolean checkSDKFunctionality() {
        try {
            // The check passes when quickQuery returns any non-null string, whatever its content.
            // Any exception, including one from building the client, gives false.
            AutoCoderClient client = new AutoCoderClient();
            String result = client.quickQuery("echo 'test'", new QueryOptions());
            return result != null;
        } catch (Exception e) {
            logger.debug("SDK functionality check failed", e);
            return false;
        }
    }
    
    /**
     * 检查配置
     */
    private static boolean checkConfiguration() {
        try {
            // Validates a newly constructed SDKConfig rather than any instance a caller holds.
            // Success is simply the absence of an exception.
            SDKConfig config = new SDKConfig();
            config.validate();
            return true;
        } catch (Exception e) {
            logger.debug("Configuration check failed", e);
            return false;
        }
    }
    
    /**
     * 检查权限
     */
    private static Map<String, Boolean> checkPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        
        // 检查当前目录访问权限
        String cwd = System.getProperty("user.dir");
        // The directory comes from the JVM's user.dir property, which is the directory the process
        // started in.
        permissions.put("cwd_readable", Files.isReadable(Paths.get(cwd)));
        permissions.put("cwd_writable", Files.isWritable(Paths.get(cwd)));
        
        // 检查auto-coder.run命令执行权限
        permissions.put("can_execute", checkCommandAvailability());
        
        // can_execute reruns the --help process check, so a full diagnostic launches that command
        // twice and can wait up to 600 seconds each time.
        return permissions;
    }
    
    /**
     * 获取环境信息
     */
    public static Map<String, String> getEnvironmentInfo() {
        // Values come directly from system properties and the PATH variable, so any of them may be
        // null when unset. HashMap accepts null values.
        Map<String, String> env = new HashMap<>();
        
        env.put("java.version", System.getProperty("java.version"));
        env.put("java.vendor", System.getProperty("java.vendor"));
        env.put("os.name", System.getProperty("os.name"));
        env.put("os.version", System.getProperty("os.version"));
        env.put("os.arch", System.getProperty("os.arch"));
        env.put("user.dir", System.getProperty("user.dir"));
        env.put("path", System.getenv("PATH"));
        
        return env;
    }
    
    /**
     * 诊断结果类
     */
    public static class DiagnosticResult {
        public boolean overall;
        public boolean commandAvailable;
        public boolean versionAvailable;
        public String version;
        public boolean sdkFunctional;
        public boolean configValid;
        /**
         * Holds the keys cwd_readable, cwd_writable and can_execute. It may be null on a result
         * that runDiagnostics did not fill, and printReport allows for that.
         */
        public Map<String, Boolean> permissions;
        
        public void printReport() {
            System.out.println("=== AutoCoder Java SDK 诊断报告 ===");
            System.out.println("整体状态: " + (overall ? "✓ 正常" : "✗ 异常"));
            System.out.println("命令可用性: " + (commandAvailable ? "✓ 可用" : "✗ 不可用"));
            // The version is printed only when versionAvailable is true, so the "unknown" sentinel
            // never appears next to a tick.
            System.out.println("版本信息: " + (versionAvailable ? "✓ " + version : "✗ 无法获取"));
            System.out.println("SDK功能: " + (sdkFunctional ? "✓ 正常" : "✗ 异常"));
            System.out.println("配置验证: " + (configValid ? "✓ 有效" : "✗ 无效"));
            
            System.out.println("\n权限检查:");
            if (permissions != null) {
                // HashMap iteration order is unspecified, so the permission lines may appear in
                // any order.
                for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                    System.out.println("  " + entry.getKey() + ": " + (entry.getValue() ? "✓" : "✗"));
                }
            }
            
            System.out.println("\n环境信息:");
            // Environment details are collected again at print time and are not stored in the
            // result.
            Map<String, String> env = getEnvironmentInfo();
            for (Map.Entry<String, String> entry : env.entrySet()) {
                System.out.println("  " + entry.getKey() + ": " + entry.getValue());
            }
        }
    }
}
