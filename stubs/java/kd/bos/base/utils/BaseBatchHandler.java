/*
 * Stand-in for the host platform: hands a list to a callback in consecutive batches.
 */
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BaseBatchHandler {

    private static final int BATCH_SIZE = 1000;

    public static <T> void handle(List<T> list, Consumer<List<T>> handler) {
        handle(list, BATCH_SIZE, handler);
    }

    public static <T> void handle(List<T> list, int batchSize, Consumer<List<T>> handler) {
        if (list == null) {
            return;
        }
        int size = Math.max(batchSize, 1);
        for (int from = 0; from < list.size(); from += size) {
            handler.accept(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
    }
}
