/*
 * Looks up the current request user in bos_user by id and wraps the id, number and name in a
 * UserInfo.
 */
package kd.epm.far.business.common.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.user.dto.UserInfo;

public class UserHelper {

    /**
     * 当前用户的编码与名称（bos_user）
     */
    public static UserInfo getUserInfo() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "=", userId)});
        // When no bos_user row matches, the request context's user name fills both number and
        // name, so a UserInfo is returned either way.
        return user == null ? new UserInfo(userId, RequestContext.get().getUserName(), RequestContext.get().getUserName())
                : new UserInfo(userId, user.getString("number"), user.getString("name"));
    }
}
