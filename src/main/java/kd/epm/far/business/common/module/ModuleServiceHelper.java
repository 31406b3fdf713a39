package kd.epm.far.business.common.module;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件库
 */
public class ModuleServiceHelper {

    private static final String CATALOG_ENTITY = "fidm_modulecatalog";

    /**
     * 组件库列出的目录类型：披露管理（1）与财务分析（2）的目录
     */
    public static final String[] CATALOG_TYPE_VALUE = {"1", "2"};

    /**
     * 组件应用范围（applytype）按位组合：1 披露报告，16 分析看板
     */
    private static final int APPLY_REPORT = 1;
    private static final int APPLY_ANALYSIS = 16;

    /**
     * 体系的组件库根目录（parent 为 0），没有时新建
     *
     * @param catalogType 目录类型
     */
    public static DynamicObject addCatalogRoot(Long modelId, String catalogType) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("parent", "=", 0L),
                new QFilter("catalogtype", "=", catalogType)};
        DynamicObject root = BusinessDataServiceHelper.loadSingle(CATALOG_ENTITY,
                "id,model,number,name,parent,sequence,catalogtype,status", filters);
        if (root != null) {
            return root;
        }
        root = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY);
        root.set("id", DBServiceHelper.genGlobalLongId());
        root.set("model", modelId);
        root.set("number", "root");
        root.set("name", ResManager.loadKDString("组件库", "ModuleServiceHelper_0", "epm-far-business"));
        root.set("parent", 0L);
        root.set("sequence", 1);
        root.set("catalogtype", catalogType);
        root.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{root});
        return root;
    }

    /**
     * 应用范围的显示文本，如 17 显示为“披露报告,分析看板”；不含已知范围时原样返回
     */
    public static String getDisplayApplyType(String applyType) {
        int code = StringUtils.isNumeric(applyType) ? Integer.parseInt(applyType) : 0;
        List<String> names = new ArrayList<>(2);
        if ((code & APPLY_REPORT) != 0) {
            names.add(ResManager.loadKDString("披露报告", "ModuleServiceHelper_1", "epm-far-business"));
        }
        if ((code & APPLY_ANALYSIS) != 0) {
            names.add(ResManager.loadKDString("分析看板", "ModuleServiceHelper_2", "epm-far-business"));
        }
        return names.isEmpty() ? applyType : String.join(",", names);
    }
}
