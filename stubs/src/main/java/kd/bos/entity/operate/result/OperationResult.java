/* Stand-in for the host's operation result, returned by the permission management service. */
package kd.bos.entity.operate.result;

public class OperationResult {
}
