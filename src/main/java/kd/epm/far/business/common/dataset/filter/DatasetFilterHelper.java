package kd.epm.far.business.common.dataset.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;

/**
 * 多行数据集的取数过滤：可过滤的列、过滤设置界面、过滤条件的显示文本
 */
public class DatasetFilterHelper {

    public static final String FILTER_FORM = "fidm_dsfilter_entry";
    public static final String FMONEY = "fmoney";

    /**
     * 打开过滤设置，关闭时以 fidm_dsfilter_entry 回调
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long modelId, Long datasetId, String filterItems) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FILTER_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("datasetId", datasetId);
        param.setCustomParam("filter", filterItems);
        param.setCloseCallBack(new CloseCallBack(plugin, FILTER_FORM));
        view.showForm(param);
    }

    /**
     * 数据集的列：表达式中的各维度，以及金额列 fmoney
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        List<Map<String, Object>> columns = new ArrayList<>();
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrcid,expression",
                new QFilter("dataset", "=", datasetId).toArray());
        if (single == null) {
            return columns;
        }
        Set<String> added = new HashSet<>();
        String expression = single.getString("expression");
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            if (parts.length != 2 || !added.add(parts[0])) {
                continue;
            }
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", single.getLong("datasrcid")), new QFilter("shortnumber", "=", parts[0])});
            if (dim != null) {
                columns.add(column(dim.getString("number"), dim.getString("name"), "LCD", "1"));
            }
        }
        columns.add(column(FMONEY, ResManager.loadKDString("金额", "DatasetFilterHelper_0", "epm-far-business"), "DM", "2"));
        return columns;
    }

    /**
     * 金额列的编码
     */
    public static Set<String> getMoneyKeySet(Long modelId, Long datasetId) {
        Set<String> keys = new HashSet<>(2);
        for (Map<String, Object> column : invokeDatasetFilterColumn(modelId, datasetId)) {
            if ("DM".equals(column.get("type"))) {
                keys.add((String) column.get("number"));
            }
        }
        return keys;
    }

    /**
     * 过滤条件的显示文本，如 "Entity = E01 and fmoney > 10"
     */
    public static String getFilterView(Long modelId, Long datasetId, List<DatasetFilterItem> items) {
        StringBuilder text = new StringBuilder();
        if (items == null) {
            return "";
        }
        for (DatasetFilterItem item : items) {
            if (text.length() > 0) {
                text.append(' ').append(item.getLink() == null ? "and" : item.getLink()).append(' ');
            }
            text.append(item.getDimensionNumber()).append(' ').append(item.getCondition());
            String value = item.getMemberNumber() == null || item.getMemberNumber().isEmpty() ? item.getValue() : item.getMemberNumber();
            if (value != null && !value.isEmpty()) {
                text.append(' ').append(value);
            }
        }
        return text.toString();
    }

    private static Map<String, Object> column(String number, String name, String type, String colType) {
        Map<String, Object> column = new LinkedHashMap<>(4);
        column.put("number", number);
        column.put("name", name);
        column.put("type", type);
        column.put("col_type", colType);
        return column;
    }
}
