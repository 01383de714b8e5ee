/*
 * Runs IM notification tasks on a fixed number of daemon threads fed by a bounded queue. submit
 * wraps each task so that any Throwable is logged instead of killing the worker. When every thread
 * is busy and the queue is full, the task is dropped with a warning. shutdown stops new work,
 * waits up to ten seconds and then interrupts running tasks.
 */
package com.renradex.jira.plugins.im;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated executor to send IM notifications asynchronously.
 */
public class NotificationExecutor {
    private static final Logger logger = LoggerFactory.getLogger(NotificationExecutor.class);

    private final ThreadPoolExecutor executor;

    public NotificationExecutor(int poolSize, int queueCapacity) {
        // The capacity must be positive, because ArrayBlockingQueue rejects zero. With a pool of 4
        // and a capacity of 100, the 105th outstanding task is rejected.
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(queueCapacity);
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue,
            r -> {
                Thread t = new Thread(r, "im-notify-" + System.nanoTime());
                // Daemon threads do not keep the JVM alive, even if shutdown is never called.
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    }

    public void submit(Runnable task) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.error("IM notification task failed", t);
                }
            });
        } catch (RejectedExecutionException rex) {
            logger.warn("IM notification queue full - dropping message", rex);
        }
    }

    @PreDestroy
    public void shutdown() {
        logger.info("Shutting down NotificationExecutor");
        executor.shutdown();
        try {
            // Queued tasks still run during the ten-second wait; after it, shutdownNow interrupts
            // running tasks and discards those still queued.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            // Restores the interrupt flag so that the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
