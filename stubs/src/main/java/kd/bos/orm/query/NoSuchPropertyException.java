/* Stand-in for the host ORM's error for a field path the entity does not have. */
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String entityName, String property) {
        super(entityName + " has no property " + property);
    }
}
