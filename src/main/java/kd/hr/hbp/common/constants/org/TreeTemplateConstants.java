/*
 * Length constants for long structure numbers. Six-character segments give 6 + 1 = 7 per segment
 * with its separator, and 13 for two segments.
 */
package kd.hr.hbp.common.constants.org;

/**
 * 组织树模板常量。组织结构长编码由定长的结构编码以"!"连接而成。
 */
public class TreeTemplateConstants {

    /**
     * 一段结构编码加一个分隔符"!"的长度
     */
    public static final Integer LONG_NUMBER_AND_SPLIT_LENGTH = 7;

    /**
     * 两段结构编码的长编码长度，如"000001!000002"
     */
    public static final Integer TWO_LONG_NUMBER_LENGTH = 13;

    /**
     * The private constructor means the class is used only through its constants.
     */
    private TreeTemplateConstants() {
    }
}
