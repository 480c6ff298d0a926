/* Stand-in for the host's id service (kd.bos.id): long ids from the same sequence as kd.bos.orm.ID, string ids as their text. */
package kd.bos.id;

public class ID {
    public static long genLongId() {
        return kd.bos.orm.ID.genLongId();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId());
        }
        return ids;
    }
}
