/*
 * Stand-in for the host's QMatches.
 */
package kd.bos.orm.query.fulltext;

/**
 * QMatches
 */
public class QMatches {
}
