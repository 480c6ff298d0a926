/* Stand-in for the host's app-start hook: the host calls start() once when it loads the module. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
