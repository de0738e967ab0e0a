/*
 * Stand-in for the host platform's PluginProxy: the extension plug-ins registered with
 * kd.bos.stub.Host.registerPlugin under the extension point's name that are of the asked type, after
 * the default plug-in when one is given.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Host;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> list = new ArrayList<>();
        if (defaultPlugin != null) {
            list.add(defaultPlugin);
        }
        for (Object p : Host.plugins(extPoint)) {
            if (type.isInstance(p)) {
                list.add(type.cast(p));
            }
        }
        return new PluginProxy<>(list);
    }

    public List<T> getPlugins() {
        return new ArrayList<>(plugins);
    }
}
