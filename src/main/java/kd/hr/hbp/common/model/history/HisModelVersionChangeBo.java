/*
 * Serializable result of placing a new version onto a timeline, holding the current record, three
 * version lists and a flag for whether every existing version was covered. The lists have getters
 * only and start empty, so callers fill them in place through the returned references, while
 * currentData and the flag are written through setters.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 新版本插入时间轴引起的版本变动：当前数据、新版本、日期变动的版本、被覆盖的版本及是否覆盖了全部版本
 */
public class HisModelVersionChangeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject currentData;

    private List<DynamicObject> newVersions = new ArrayList<>();

    private List<DynamicObject> dateChangedVersions = new ArrayList<>();

    private List<DynamicObject> coveredVersions = new ArrayList<>();

    /**
     * Stays false until setCoveredAllVersions is called.
     */
    private boolean coveredAllVersions;

    public DynamicObject getCurrentData() {
        return currentData;
    }

    public void setCurrentData(DynamicObject currentData) {
        this.currentData = currentData;
    }

    public List<DynamicObject> getNewVersions() {
        return newVersions;
    }

    public List<DynamicObject> getDateChangedVersions() {
        return dateChangedVersions;
    }

    public List<DynamicObject> getCoveredVersions() {
        return coveredVersions;
    }

    public boolean isCoveredAllVersions() {
        return coveredAllVersions;
    }

    public void setCoveredAllVersions(boolean coveredAllVersions) {
        this.coveredAllVersions = coveredAllVersions;
    }
}
