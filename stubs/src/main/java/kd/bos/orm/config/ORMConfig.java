/*
 * Stand-in for the host's ORM settings: privacy field encryption is off here.
 */
package kd.bos.orm.config;

public enum ORMConfig {
    PRIVACY_ENABLE(false);

    private final boolean value;

    ORMConfig(boolean value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(System.getProperty("orm.privacy.enable", String.valueOf(value)));
    }
}
