/* Stand-in for the host's unified thread pool task priority. */
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    FIVE
}
