/*
 * Stand-in for the host's OrmInput.
 */
package kd.bos.algo.input;

/**
 * OrmInput
 */
public class OrmInput {
}
