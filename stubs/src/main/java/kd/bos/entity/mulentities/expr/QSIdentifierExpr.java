/*
 * Stand-in for the host's QSIdentifierExpr.
 */
package kd.bos.entity.mulentities.expr;

/**
 * QSIdentifierExpr
 */
public class QSIdentifierExpr {
}
