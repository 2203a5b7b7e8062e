/*
 * Stand-in for the host platform: deferred removal of temp files, after their survival time
 * (milliseconds) or when the program ends, whichever comes first.
 */
package kd.bos.fileservice.utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileTimeoutUtil {

    private static final ScheduledExecutorService REAPER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "file-reaper");
        thread.setDaemon(true);
        return thread;
    });

    public static void removeFile(String path, Object owner, long survival) {
        File file = new File(path);
        file.deleteOnExit();
        REAPER.schedule(() -> file.delete(), survival, TimeUnit.MILLISECONDS);
    }
}
