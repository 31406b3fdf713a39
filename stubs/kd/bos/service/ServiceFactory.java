// Stand-in of the host platform: the platform services by interface; the code rule numbers bills
// "<entity>-<next id>".
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.standin.Store;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            ICodeRuleService codeRule = (entity, data, org) -> entity + "-" + Store.nextId();
            return codeRule;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
