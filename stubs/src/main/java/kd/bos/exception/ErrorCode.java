/*
 * Stand-in for the host's ErrorCode.
 */
package kd.bos.exception;

/**
 * ErrorCode
 */
public class ErrorCode {
}
