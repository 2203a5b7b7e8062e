/*
 * Stand-in for the host platform: the base of scheduled tasks. The runner's task command plays
 * the scheduler: it sets the task id, calls execute, prints the progress fed back, and stop()
 * raises the stop flag that isStop reads.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        System.out.println("progress " + progress + "%" + (desc == null ? "" : " " + desc));
    }

    public boolean isStop() {
        return stop;
    }

    /** Asks the running task to stop. */
    public void stop() {
        stop = true;
    }
}
