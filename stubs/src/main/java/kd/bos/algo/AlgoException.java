/* Stand-in for the host's data-set engine failure (callers only test for the type and read its cause). */
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
