/*
 * Stand-in for the host's JobSession.
 */
package kd.bos.algox;

/**
 * JobSession
 */
public class JobSession {
}
