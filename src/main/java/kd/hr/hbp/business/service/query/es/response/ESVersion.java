/*
 * Version section of the root response; number keeps the version as text and is null until set.
 */
package kd.hr.hbp.business.service.query.es.response;

/**
 * ES 根路径返回的版本信息
 */
public class ESVersion {

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
