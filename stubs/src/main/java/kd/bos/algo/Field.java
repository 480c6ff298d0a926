/* Stand-in for the host's data-set column: a name, an alias and a type; the name can be renamed. */
package kd.bos.algo;

public class Field {
    private String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, false);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
