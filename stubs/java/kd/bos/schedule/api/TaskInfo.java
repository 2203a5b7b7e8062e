/*
 * Stand-in for the host platform: a running task of the scheduler (its id and its job's id).
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String jobId;

    public TaskInfo(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }
}
