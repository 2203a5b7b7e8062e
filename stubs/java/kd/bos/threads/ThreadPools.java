/*
 * Stand-in for the host platform: named thread pools (java.util.concurrent, daemon threads). A
 * task runs under the RequestContext of the thread that handed it in.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }) {
            @Override
            public void execute(Runnable command) {
                RequestContext ctx = RequestContext.get();
                super.execute(() -> {
                    RequestContext.set(ctx);
                    try {
                        command.run();
                    } finally {
                        RequestContext.set(null);
                    }
                });
            }
        };
    }
}
