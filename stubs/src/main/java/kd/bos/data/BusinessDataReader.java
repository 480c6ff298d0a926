/*
 * Stand-in for the host's BusinessDataReader.
 */
package kd.bos.data;

/**
 * BusinessDataReader
 */
public class BusinessDataReader {
}
