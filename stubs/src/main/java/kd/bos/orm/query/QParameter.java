/*
 * Stand-in for the host's SQL fragment with its parameters.
 */
package kd.bos.orm.query;

public class QParameter {
    private final Object[] parameters;

    public QParameter(String sql, Object[] parameters) {
        this.parameters = parameters;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
