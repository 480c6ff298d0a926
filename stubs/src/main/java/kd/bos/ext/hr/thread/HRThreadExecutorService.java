/* Stand-in for the host's HR unified thread pool: runs the task at once on the caller's thread. */
package kd.bos.ext.hr.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class HRThreadExecutorService {
    public static void execute(Runnable task, IHRUnifiedTaskType taskType, RequestContext requestContext,
            OperationContext operationContext) {
        task.run();
    }
}
