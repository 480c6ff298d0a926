/*
 * Mutable bean describing one search scene: its id, code, name and the identifier of the entity
 * being searched. Every field starts as null and is filled through the setters.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;

/**
 * 搜索场景。
 */
public class SearchSceneBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 场景id
     */
    private Long id;

    /**
     * 场景编码
     */
    private String number;

    /**
     * 场景名称
     */
    private String name;

    /**
     * 检索对象标识
     */
    private String searchEntityNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchEntityNumber() {
        return searchEntityNumber;
    }

    public void setSearchEntityNumber(String searchEntityNumber) {
        this.searchEntityNumber = searchEntityNumber;
    }

    @Override
    public String toString() {
        // Lists all four fields in declaration order, with unset fields printed as "null".
        return "SearchSceneBo{" + "id=" + id + ", " + "number=" + number + ", " + "name=" + name + ", " + "searchEntityNumber=" + searchEntityNumber + "}";
    }
}
