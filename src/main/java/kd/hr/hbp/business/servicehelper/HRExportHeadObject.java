/*
 * Serializable header definition for the export helper. The column key, exposed as columnId,
 * selects each row map's value, and the alias is the text shown in the header cell.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "导出数据表头对象")
public class HRExportHeadObject implements Serializable {

    private String columnKey;

    private String columnAlias;

    public HRExportHeadObject() {
    }

    public HRExportHeadObject(String columnKey, String columnAlias) {
        this.columnKey = columnKey;
        this.columnAlias = columnAlias;
    }

    public String getColumnId() {
        return columnKey;
    }

    public void setColumnId(String columnId) {
        this.columnKey = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
