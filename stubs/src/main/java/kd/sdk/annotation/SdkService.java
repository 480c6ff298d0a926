/*
 * Stand-in for the host's SdkService.
 */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SdkService
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkService {
}
