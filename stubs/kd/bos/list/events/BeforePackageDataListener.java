// Stand-in of the host platform: listener of a list page before it is shown.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
