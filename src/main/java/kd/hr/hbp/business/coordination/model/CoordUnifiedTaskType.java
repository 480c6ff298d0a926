/*
 * Adapts a CoordThreadTaskTypeEnum constant to IHRUnifiedTaskType, so its thread-pool settings can
 * be passed wherever that interface is expected. Every getter delegates to the wrapped constant,
 * so the values are fixed by the enum and never change after construction.
 */
package kd.hr.hbp.business.coordination.model;

import kd.bos.ext.hr.thread.IHRUnifiedTaskType;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * 异动生效任务缓存里，线程限制配置
 */
public class CoordUnifiedTaskType implements IHRUnifiedTaskType {

    private final CoordThreadTaskTypeEnum taskTypeEnum;

    /**
     * The argument is not checked: a null constant would only fail later, when a getter is called.
     */
    public CoordUnifiedTaskType(CoordThreadTaskTypeEnum taskTypeEnum) {
        this.taskTypeEnum = taskTypeEnum;
    }


    @Override
    public String getName() {
        return taskTypeEnum.getName();
    }

    @Override
    public Priority getPriority() {
        return taskTypeEnum.getPriority();
    }

    @Override
    public ThreadLimitedModel getThreadLimitedModel() {
        return taskTypeEnum.getThreadLimitedModel();
    }

    @Override
    public int getThreadLimitedValue() {
        return taskTypeEnum.getThreadLimitedValue();
    }

    @Override
    public int getTaskQueueMaxSize() {
        return taskTypeEnum.getTaskQueueMaxSize();
    }
}
