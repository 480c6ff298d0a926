package kd.hr.hbp.business.coordination.impl.matcher;

/**
 * 全球人员信息
 */
public class GlobalPersonMatcher extends DefaultMatcher {
}
