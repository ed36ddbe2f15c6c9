package cn.norvavio.moffice.service.lite.exposedservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the executor that runs a service's conversion tasks, one after another in the order they
 * came.
 */
public class ThreadExecutorControl {
    private ExecutorService mTaskExecutor;

    public synchronized ExecutorService getTaskExecutor() {
        if (mTaskExecutor == null) {
            mTaskExecutor = Executors.newSingleThreadExecutor();
        }
        return mTaskExecutor;
    }
}
