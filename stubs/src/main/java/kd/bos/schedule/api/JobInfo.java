/* Stand-in for the host's schedule job: its id, number, app, task class, enable flag and type. */
package kd.bos.schedule.api;

public class JobInfo {
    private final String id;
    private final String number;
    private final String appId;
    private final String taskClassName;
    private final boolean enable;
    private JobType jobType;

    public JobInfo(String id, String number, String appId, String taskClassName, boolean enable) {
        this.id = id;
        this.number = number;
        this.appId = appId;
        this.taskClassName = taskClassName;
        this.enable = enable;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getAppId() {
        return appId;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public boolean isEnable() {
        return enable;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }
}
