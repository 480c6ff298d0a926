/* Stand-in for the host's identifier expression of a join row: a field path such as "d.id". */
package kd.bos.entity.mulentities.expr;

import com.fasterxml.jackson.annotation.JsonValue;

public class QSIdentifierExpr {
    private String identifier;

    public QSIdentifierExpr() {
    }

    public QSIdentifierExpr(String identifier) {
        this.identifier = identifier;
    }

    public void setExpr(String identifier) {
        this.identifier = identifier;
    }

    /** Written to JSON (the host's serializer logs join rows) as the plain identifier. */
    @JsonValue
    @Override
    public String toString() {
        return identifier;
    }
}
