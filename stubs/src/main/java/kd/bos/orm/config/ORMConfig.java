/* Stand-in for the host's ORM settings: the privacy center switch, off in the stand-in. */
package kd.bos.orm.config;

public class ORMConfig {
    public static final Setting PRIVACY_ENABLE = new Setting("orm.privacy.enable");

    /** A boolean setting read from the system property of its key (unset: false). */
    public static class Setting {
        private final String key;

        Setting(String key) {
            this.key = key;
        }

        public boolean getBoolean() {
            return Boolean.getBoolean(key);
        }
    }
}
