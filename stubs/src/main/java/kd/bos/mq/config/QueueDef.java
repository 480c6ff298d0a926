/* Stand-in for the host's queue definition. */
package kd.bos.mq.config;

public class QueueDef {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
