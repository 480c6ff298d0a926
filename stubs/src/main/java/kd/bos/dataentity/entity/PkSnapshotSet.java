/* Stand-in for the host's primary-key snapshots of an entity, one per table. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
