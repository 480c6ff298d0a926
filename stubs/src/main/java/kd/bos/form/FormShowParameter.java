/*
 * Stand-in for the host's FormShowParameter.
 */
package kd.bos.form;

/**
 * FormShowParameter
 */
public class FormShowParameter {
}
