/* Stand-in for the host's list show parameter. */
package kd.bos.list;

public class ListShowParameter {
}
