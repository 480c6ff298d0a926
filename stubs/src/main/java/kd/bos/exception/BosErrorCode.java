/*
 * Stand-in for the host's BosErrorCode.
 */
package kd.bos.exception;

/**
 * BosErrorCode
 */
public class BosErrorCode {
}
