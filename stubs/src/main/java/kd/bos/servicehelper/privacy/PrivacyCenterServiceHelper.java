/*
 * Stand-in for the host's PrivacyCenterServiceHelper.
 */
package kd.bos.servicehelper.privacy;

/**
 * PrivacyCenterServiceHelper
 */
public class PrivacyCenterServiceHelper {
}
