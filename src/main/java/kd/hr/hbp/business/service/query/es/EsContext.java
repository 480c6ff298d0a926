/*
 * Describes one context of a completion field: its name, its type and the path its values are read
 * from. All three are set once in the constructor and have no setters.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * completion 字段的上下文：名称、类型与取值路径
 */
public class EsContext {

    private String name;

    private String type;

    private String path;

    public EsContext(String name, String type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
