/*
 * Keeps a JSON list of expanded node ids in the form's page cache under EXPENDIDS, adding each id
 * only when it is not already listed.
 */
package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class VirtualLoadingUtil {
    /**
     * 缓存展开的父节点id
     */
    public static final String EXPENDIDS = "expendIds";


    /**
     * 缓存展开的节点ids
     *
     * @param view 表单
     * @param id   要缓存的节点
     */
    public static void cacheExpendIds(final IFormView view, long id) {
        IPageCache pageCache = view.getService(IPageCache.class);
        List<Long> ids = new ArrayList<>();
        // An absent cache entry starts an empty list; otherwise the stored JSON is read back into
        // a list.
        if (pageCache.get(EXPENDIDS) != null) {
            ids = SerializationUtils.fromJsonString(pageCache.get(EXPENDIDS), List.class);
        }
        // The id is added only when contains finds no equal element, and the whole list is written
        // back as JSON on every call.
        if (!ids.contains(id)) {
            ids.add(id);
        }
        pageCache.put(EXPENDIDS, SerializationUtils.toJsonString(ids));
    }
}
