// Stand-in of the host platform: the list plug-in of the user / user group tree list: it listens to the list
// toolbar; the stand-in adds nothing else to the plain list plug-in.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class UserGroupTreeListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }
}
