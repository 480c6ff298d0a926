/*
 * Stand-in for the host's SerializationUtils.
 */
package kd.bos.dataentity.serialization;

/**
 * SerializationUtils
 */
public class SerializationUtils {
}
