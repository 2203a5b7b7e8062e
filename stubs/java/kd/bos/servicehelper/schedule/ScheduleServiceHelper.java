/*
 * Stand-in for the host platform: the scheduler's task records. The runner's task command
 * registers the task it runs; queryTask finds it by id (null when unknown).
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Records a task the scheduler starts. */
    public static void register(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }
}
