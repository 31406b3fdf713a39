/*
 * Stores the current user's per-record permission codes for one entity and model as JSON in the
 * page cache under a fixed key, and reads back the ids for one code. getPermissionMap finds
 * nothing until cachePermission has run on the same page cache.
 */
package kd.epm.far.business.common.perm.permclass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 当前用户对一个实体的数据权限（见 PermClassEntityHelper.getDiscPermissionMap），存于页面缓存
 */
public class PermClassCache {

    private static final String CACHE_KEY = "permclass_permission_map";

    public static void cachePermission(IPageCache pageCache, String entityName, String modelId) {
        // Uses a single key per page, so caching a second entity replaces the first.
        pageCache.put(CACHE_KEY, JSON.toJSONString(PermClassEntityHelper.getDiscPermissionMap(entityName,
                LongUtil.toLong(modelId), RequestContext.get().getCurrUserId(), null).asMap()));
    }

    /**
     * 缓存中某权限（1 无权限，2 只读）的数据 id
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String perm) {
        List<Long> ids = new ArrayList<>();
        String json = pageCache.get(CACHE_KEY);
        if (json != null) {
            JSONObject map = JSON.parseObject(json);
            // A missing cache entry, or a code with no ids, gives an empty list.
            if (map.containsKey(perm)) {
                ids.addAll(map.getJSONArray(perm).toJavaList(Long.class));
            }
        }
        return ids;
    }
}
