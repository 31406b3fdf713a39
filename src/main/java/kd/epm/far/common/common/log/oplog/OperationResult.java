/*
 * Success or failure of a logged operation; getName localizes the caption under the key
 * "OperationResult_" plus the constant name.
 */
package kd.epm.far.common.common.log.oplog;

import kd.bos.dataentity.resource.ResManager;

public enum OperationResult {
    SUCCESS("成功"),
    FAILURE("失败");

    private final String name;

    OperationResult(String name) {
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "OperationResult_" + name(), "epm-far-formplugin");
    }
}
