/*
 * Stand-in for the host's SdkModule.
 */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SdkModule
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
}
