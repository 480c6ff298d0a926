/*
 * Stand-in for the host's ORMUtil.
 */
package kd.bos.orm.impl;

/**
 * ORMUtil
 */
public class ORMUtil {
}
