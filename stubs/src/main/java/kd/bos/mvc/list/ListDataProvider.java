/*
 * Stand-in for the host's ListDataProvider.
 */
package kd.bos.mvc.list;

/**
 * ListDataProvider
 */
public class ListDataProvider {
}
