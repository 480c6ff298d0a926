/* Stand-in for the host's SDK module annotation. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
    String cloud();

    String app();

    String name();

    String desc();

    String[] includePackages();
}
