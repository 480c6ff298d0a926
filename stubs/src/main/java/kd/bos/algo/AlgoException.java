/* Stand-in for the host's data-set engine failure. */
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
