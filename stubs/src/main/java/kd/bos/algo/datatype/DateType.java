/*
 * Stand-in for the host's DateType: the date column type; the type constants are reached through it as well.
 */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

/**
 * DateType
 */
public class DateType extends DataType {
    private DateType() {
        super("Date", Date.class);
    }
}
