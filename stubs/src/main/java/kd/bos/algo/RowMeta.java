/* Stand-in for the host's data-set column list. */
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public DataType getFieldDataType(int index) {
        return getDataType(index);
    }
}
