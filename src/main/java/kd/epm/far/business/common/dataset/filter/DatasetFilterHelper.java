/*
 * Supports filtering the rows a dataset fetches: it opens the filter settings form, lists the
 * columns that can be filtered and builds the filter's display text. Column lists come from the
 * dataset's expression, and getMoneyKeySet relies on the column maps that
 * invokeDatasetFilterColumn returns. The form opened by openEdit calls back to the caller's plugin
 * under the form's own id, so the plugin identifies the result by that key.
 */
package kd.epm.far.business.common.dataset.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;

/**
 * 多行数据集的取数过滤：可过滤的列、过滤设置界面、过滤条件的显示文本
 */
public class DatasetFilterHelper {

    public static final String FILTER_FORM = "fidm_dsfilter_entry";

    /**
     * 打开过滤设置，关闭时以 fidm_dsfilter_entry 回调
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long modelId, Long datasetId, String filterItems) {
        // Passes the model id, the dataset id and the current filter text as custom parameters so
        // the modal form can start from the existing settings.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FILTER_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("datasetId", datasetId);
        param.setCustomParam("filter", filterItems);
        // Using FILTER_FORM as the callback id lets the plugin's close handler tell this dialog's
        // result apart from others.
        param.setCloseCallBack(new CloseCallBack(plugin, FILTER_FORM));
        view.showForm(param);
    }

    /**
     * 数据集的结果列（维度列 col_type 1，度量列 col_type 2）
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        // Loads the stored single-row dataset and derives its result columns from its expression.
        List<Map<String, Object>> columns = DatasetUtil.getColumnsByExpression(DatasetUtil.getSingleDataSetDto(datasetId));
        // Writes col_type into each column map in place, so callers see the added key on the same
        // maps. For example, a column whose type equals the DM type code gets "2", and any other
        // column, a dimension column for instance, gets "1".
        columns.forEach(c -> c.put("col_type", FidmDataTypeEnum.DM.type.equals(c.get("type")) ? "2" : "1"));
        return columns;
    }

    /**
     * 金额列的编码
     */
    public static Set<String> getMoneyKeySet(Long modelId, Long datasetId) {
        // Initial capacity only; the set grows as needed.
        Set<String> keys = new HashSet<>(2);
        for (Map<String, Object> column : invokeDatasetFilterColumn(modelId, datasetId)) {
            // Collects the number of every column whose type equals the DM type code; the col_type
            // value that invokeDatasetFilterColumn adds is not used here.
            if (FidmDataTypeEnum.DM.type.equals(column.get("type"))) {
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
        // Null items give an empty string; an empty list gives the same result through the loop.
        if (items == null) {
            return "";
        }
        for (DatasetFilterItem item : items) {
            if (text.length() > 0) {
                // The link is written only before the second and later items, so the first item's
                // link is never shown, and a null link reads as "and".
                text.append(' ').append(item.getLink() == null ? "and" : item.getLink()).append(' ');
            }
            text.append(item.getDimensionNumber()).append(' ').append(item.getCondition());
            // A non-empty member number takes priority over the typed value. For example, the
            // items (Entity, =, member E01) and (fmoney, &gt;, value 10) with a null link give
            // "Entity = E01 and fmoney &gt; 10".
            String value = item.getMemberNumber() == null || item.getMemberNumber().isEmpty() ? item.getValue() : item.getMemberNumber();
            // When both member number and value are empty, only the field and the operator are
            // printed.
            if (value != null && !value.isEmpty()) {
                text.append(' ').append(value);
            }
        }
        return text.toString();
    }
}
