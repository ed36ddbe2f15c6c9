/*
 * Hands runnables to one shared cached thread pool, which reuses idle threads and creates new ones
 * when all are busy.
 */
package cn.norvavio.moffice.plugin.app.parser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KThread {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background thread.
     */
    public static void threadExecute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
