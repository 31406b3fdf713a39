// Stand-in of the host platform: the plug-ins of one view, in metadata order; sends each event to all of them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugIn : new ArrayList<>(plugIns)) {
            event.accept(plugIn);
        }
    }
}
