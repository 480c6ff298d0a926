/* Stand-in for the host's algo join type. */
package kd.bos.algo;

public enum JoinType {
    INNER("INNER"), LEFT("LEFT"), RIGHT("RIGHT"), FULL("FULL");

    private final String name;

    JoinType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
