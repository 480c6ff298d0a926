/* Stand-in for the host's SDK module annotation. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
    String name() default "";

    String desc() default "";

    String cloud() default "";

    String app() default "";

    String[] includePackages() default {};
}
