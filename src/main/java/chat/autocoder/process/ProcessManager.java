/*
 * Runs one external command at a time and manages its standard streams. startProcess launches the
 * child, writes the optional input plus a newline to its stdin and closes it, and sends stderr to
 * a temporary file that is read back through stderrReader. Callers then pull stdout lines through
 * streamOutput or drain stderr through readStderr, and finish with waitForCompletion or abort;
 * both end in cleanup, which clears the shared process, flag and stream fields so a later start
 * can proceed. These fields are shared between the caller's thread and executorService tasks, and
 * shutdown ends both the child and the pool.
 */
package chat.autocoder.process;

import chat.autocoder.exceptions.ExecutionException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 进程管理器类
 */
public class ProcessManager {
    private static final Logger logger = LoggerFactory.getLogger(ProcessManager.class);

    private Process currentProcess;
    private ExecutorService executorService;
    /**
     * Set true only after pb.start() succeeds and cleared first in cleanup; startProcess refuses a
     * new launch while it is true and the old child is alive.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private BufferedReader stdoutReader;
    private BufferedReader stderrReader;
    private BufferedWriter stdinWriter;
    private File stderrFile;

    public ProcessManager() {
        this.executorService = Executors.newCachedThreadPool();
    }

    /**
     * 启动进程
     * @param command 命令和参数列表
     * @param input 标准输入内容
     * @param workingDir 工作目录
     * @param timeoutSeconds 超时时间（秒），此方法中未使用
     * @throws ExecutionException 如果启动失败
     */
    public synchronized void startProcess(List<String> command, String input, String workingDir, int timeoutSeconds) 
            throws ExecutionException {
        if (isRunning.get()) {
            // A set flag with a dead child means no wait or abort has cleaned up yet, so the old
            // streams are closed here before relaunching; a set flag with a null process is still
            // treated as busy.
            if (currentProcess == null || currentProcess.isAlive()) {
                throw new ExecutionException("进程已在运行中");
            }
            // 清理已结束的进程
            cleanup();
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            if (workingDir != null) {
                pb.directory(new File(workingDir));
            }
            
            // 设置环境变量
            pb.environment().putAll(System.getenv());
            // 标准错误写入临时文件，避免未读取的管道写满后子进程阻塞
            stderrFile = File.createTempFile("auto-coder-", ".stderr");
            pb.redirectError(stderrFile);

            currentProcess = pb.start();
            isRunning.set(true);

            // 初始化流
            stdoutReader = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()));
            stderrReader = new BufferedReader(new InputStreamReader(new FileInputStream(stderrFile)));
            // 类Unix系统上文件删除后仍可通过已打开的流读写；不能删除打开文件的系统在cleanup中删除
            stderrFile.delete();
            stdinWriter = new BufferedWriter(new OutputStreamWriter(currentProcess.getOutputStream()));

            // 写入输入
            if (input != null && !input.isEmpty()) {
                stdinWriter.write(input);
                stdinWriter.newLine();
                stdinWriter.flush();
            }
            // Stdin is closed even when nothing was written, so the child sees end of input at
            // once rather than waiting for more.
            stdinWriter.close();

            logger.debug("Started process: {}", String.join(" ", command));
        } catch (IOException e) {
            // currentProcess is non-null here only when pb.start() succeeded and a later stream
            // step failed, so that child is killed before its streams are released.
            if (currentProcess != null) {
                currentProcess.destroyForcibly();
            }
            cleanup();
            isRunning.set(false);
            throw new ExecutionException("启动进程失败: " + e.getMessage(), 1);
        }
    }

    /**
     * 流式读取进程输出
     */
    public Stream<String> streamOutput() {
        if (!isRunning.get() || stdoutReader == null) {
            return Stream.empty();
        }

        // lines() is lazy and each read blocks until the child writes or exits; every call wraps
        // the same stdoutReader, so two streams would split the output between them.
        return stdoutReader.lines()
            .onClose(() -> {
                // 在流关闭时检查进程状态
                if (currentProcess != null && !currentProcess.isAlive()) {
                    // The hook runs only if the caller closes the stream, and it calls cleanup
                    // only when the child has exited and isRunning is already false.
                    synchronized (this) {
                        if (!isRunning.get()) {
                            cleanup();
                        }
                    }
                }
            });
    }

    /**
     * 等待进程完成
     * @param timeoutSeconds 超时时间（秒），0表示无超时
     * @return 进程退出码
     */
    public CompletableFuture<Integer> waitForCompletion(int timeoutSeconds) {
        // Copied to a local because cleanup nulls the field, possibly from another thread, while
        // this task still needs the process.
        Process process = currentProcess;
        if (process == null) {
            return CompletableFuture.completedFuture(-1);
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // With timeoutSeconds 30 the task waits at most 30 seconds; zero or a negative
                // value waits without limit.
                if (timeoutSeconds > 0) {
                    boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
                    if (!finished) {
                        // 超时，强制终止
                        process.destroyForcibly();
                        cleanup();
                        // Thrown inside supplyAsync, so the returned future completes
                        // exceptionally instead of the caller receiving this exception directly.
                        throw new RuntimeException("进程执行超时");
                    }
                } else {
                    process.waitFor();
                }

                int exitCode = process.exitValue();
                cleanup();
                return exitCode;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                cleanup();
                throw new RuntimeException("进程被中断", e);
            }
        }, executorService);
    }

    /**
     * 终止进程
     * @param force 是否强制终止
     * @return 是否成功终止
     */
    public boolean abort(boolean force) {
        Process process = currentProcess;
        if (process == null || !isRunning.get()) {
            return false;
        }

        try {
            if (force) {
                process.destroyForcibly();
            } else {
                process.destroy();
            }

            // 等待进程结束
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            // A graceful stop that misses the 5-second window escalates to a forced kill with 2
            // more seconds, so abort can block about 7 seconds; true is returned after cleanup
            // even if that last wait also runs out.
            if (!finished && !force) {
                // 优雅终止失败，强制终止
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
            }

            cleanup();
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored and cleanup is skipped, so the fields stay as they
            // were for a later abort.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 检查进程是否在运行
     */
    public boolean isProcessRunning() {
        return isRunning.get() && currentProcess != null && currentProcess.isAlive();
    }

    /**
     * 获取进程信息
     */
    public ProcessInfo getProcessInfo() {
        if (currentProcess != null) {
            String command = "unknown";
            try {
                // 取当前JVM的启动命令
                command = System.getProperty("sun.java.command", "unknown");
            } catch (Exception e) {
                // 忽略异常
            }
            
            // The pid is always 0 and the command is the JVM's own sun.java.command property, not
            // the child's command list.
            return new ProcessInfo(
                0, // PID固定为0
                isProcessRunning(),
                command
            );
        }
        return new ProcessInfo(0, false, "");
    }

    /**
     * 读取标准错误（非阻塞）
     */
    public String readStderr() throws IOException {
        if (stderrReader == null) {
            return "";
        }

        StringBuilder stderr = new StringBuilder();
        String line;
        // ready() ends the loop once no more bytes can be read without blocking, so this returns
        // what stderr holds so far, each line ending in \n, and a later call continues from there.
        while (stderrReader.ready() && (line = stderrReader.readLine()) != null) {
            stderr.append(line).append("\n");
        }
        return stderr.toString();
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        // Cleared first so isProcessRunning reports false while the streams close; the child
        // itself is not destroyed here.
        isRunning.set(false);
        
        try {
            if (stdoutReader != null) {
                stdoutReader.close();
            }
        } catch (IOException e) {
            logger.warn("Error closing stdout reader", e);
        }
        
        try {
            if (stderrReader != null) {
                stderrReader.close();
            }
        } catch (IOException e) {
            logger.warn("Error closing stderr reader", e);
        }
        
        try {
            if (stdinWriter != null) {
                stdinWriter.close();
            }
        } catch (IOException e) {
            logger.warn("Error closing stdin writer", e);
        }

        if (stderrFile != null) {
            // A second delete for systems where the first one failed because the file was still
            // open.
            stderrFile.delete();
        }
        currentProcess = null;
    }

    /**
     * 关闭进程管理器
     */
    public void shutdown() {
        // The child is killed forcibly first, then the pool gets 5 seconds for in-flight waits
        // before shutdownNow interrupts them.
        abort(true);
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executorService.shutdownNow();
        }
    }

    /**
     * 进程信息类
     */
    public static class ProcessInfo {
        private final int pid;
        private final boolean isRunning;
        private final String command;

        public ProcessInfo(int pid, boolean isRunning, String command) {
            this.pid = pid;
            this.isRunning = isRunning;
            this.command = command;
        }

        public int getPid() { return pid; }
        public boolean isRunning() { return isRunning; }
        public String getCommand() { return command; }
    }
}
