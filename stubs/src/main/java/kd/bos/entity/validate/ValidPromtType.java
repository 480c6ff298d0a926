/* Stand-in for the host's kinds of field prompt shown beside a field that failed validation. */
package kd.bos.entity.validate;

public enum ValidPromtType {
    NOT_NULL("notnull");

    private final String type;

    ValidPromtType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
