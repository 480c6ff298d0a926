/* Stand-in for the host's unified thread pool limit model. */
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
