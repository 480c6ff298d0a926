/* Stand-in for the host's primary-key snapshot of one table. */
package kd.bos.dataentity.entity;

public class PkSnapshot {
    public String TableName;
    public Object[] Oids;
    public Object[] Opids;
}
