/*
 * Gives a random int between min and max inclusive; nextInt excludes its upper bound, hence the
 * max + 1.
 */
package kd.bos.permission.cache.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 数字工具
 */
public class NumberUtil {

    /**
     * [min, max] 之间的随机整数，用于错开缓存过期时间
     */
    public static int getRandomNum(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
