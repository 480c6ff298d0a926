package kd.hr.hbp.business.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ExcludeFromJacocoGeneratedReport
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeFromJacocoGeneratedReport {
}
