/*
 * Stand-in for the host platform: the permission thread pool (a java.util.concurrent pool of
 * daemon threads). A task runs under the RequestContext it is given, or under a copy of the
 * caller's. awaitIdle waits until every task handed in, and what those tasks handed in, has ended.
 */
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;

import kd.bos.context.RequestContext;

public class PermThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "perm-pool");
        thread.setDaemon(true);
        return thread;
    });
    private static final Phaser RUNNING = new Phaser(1);

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type, RequestContext ctx) {
        RUNNING.register();
        return POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                RUNNING.arriveAndDeregister();
            }
        });
    }

    public static Future<?> submit(Runnable task, PermTaskType type, RequestContext ctx) {
        return submit(() -> {
            task.run();
            return null;
        }, type, ctx);
    }

    public static void execute(Runnable task, PermTaskType type) {
        submit(task, type, RequestContext.get());
    }

    public static void awaitIdle() {
        RUNNING.arriveAndAwaitAdvance();
    }
}
