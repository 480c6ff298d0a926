/* Stand-in for the host's ORM argument error. */
package kd.bos.dataentity.exception;

public class ORMArgInvalidException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMArgInvalidException(String message) {
        super(message);
    }
}
