// Stand-in of the host platform: listener of each list cell being shown.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
