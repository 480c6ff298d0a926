/* Stand-in for the host's id generator; the ids come from the store's generator kd.bos.orm.ID. */
package kd.bos.id;

public class ID {
    public static long genLongId() {
        return kd.bos.orm.ID.genLongId();
    }

    public static long[] genLongIds(int count) {
        return kd.bos.orm.ID.genLongIds(count);
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId());
        }
        return ids;
    }
}
