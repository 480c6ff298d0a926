/*
 * Stand-in for the host's FieldDecrypt.
 */
package kd.bos.orm.query.multi;

/**
 * FieldDecrypt
 */
public class FieldDecrypt {
}
