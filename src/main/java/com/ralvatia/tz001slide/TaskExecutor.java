/*
 * Enum singleton INS owning a fixed pool of five threads. execute hands work to that pool, where
 * at most five tasks run at once and the rest wait in a queue.
 */
package com.ralvatia.tz001slide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum TaskExecutor {
    INS;

    private ExecutorService executor;

    TaskExecutor() {
        if (executor == null) {
            createPool();
        }
    }

    private void createPool() {
        executor = Executors.newFixedThreadPool(5);
    }

    public void execute(Runnable runnable) {
        if(executor == null) {
            createPool();
        }
        executor.submit(runnable);
    }
}
