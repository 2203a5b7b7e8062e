/*
 * Hands out one reentrant lock per name within this JVM, taken with a timeout and released only by
 * the thread that holds it.
 */
package kd.bos.permission.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按名称的可重入锁
 */
public class PermReentrantLockUtil {

    /**
     * A lock is created on first use of a name and kept, so the same name always maps to the same
     * lock.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * 在 timeout 内取得名为 key 的锁，取得返回 true
     */
    public static boolean tryLock(String key, long timeout, TimeUnit unit) throws InterruptedException {
        // Blocks for at most timeout; the same thread can take the lock again and must unlock once
        // per successful take.
        return LOCKS.computeIfAbsent(key, k -> new ReentrantLock()).tryLock(timeout, unit);
    }

    /**
     * 释放当前线程持有的名为 key 的锁
     */
    public static void unlock(String key) {
        ReentrantLock lock = LOCKS.get(key);
        // Unlocking a name never locked, or held by another thread, does nothing instead of
        // throwing.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
