/*
 * Runs a dialog that edits a column's filter as rows of operator and value, turning them to and
 * from one comma-separated string. On opening, it reads the column name and the saved condition
 * string from custom parameters, parses the string into operator/value pairs and creates one entry
 * row per pair. On a click it rebuilds the string from the rows, returns it to the parent and
 * closes. A "like" row is written as "%value", an "in" row as its bare value, and any other
 * operator as the operator followed by the value.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.epm.far.common.common.Pair;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DatasetConditionPlugin extends AbstractBaseDMFormPlugin {

    private static final String CONDITION_FIELD = "conditionfield";
    private static final String COMBO_FIELD = "combofield";
    private static final String TEXT_FIELD = "textfield";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        // The click source is not checked, so any click delivered here serialises the rows and
        // closes the dialog.
        super.click(evt);
        EntryGrid entryEntity = this.getControl("entryentity");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            // Rows missing either the operator or the value are dropped silently.
            if (StringUtils.isBlank(condition) || StringUtils.isBlank(value)) {
                continue;
            }
            // For example, rows (like, abc), (in, "1,2") and (>=, 5) produce "%abc,1,2,>=5".
            if (Objects.equals(condition, "like")) {
                sb.append("%").append(value).append(",");
            } else if (Objects.equals(condition, "in")) {
                sb.append(value).append(",");
            } else {
                sb.append(condition).append(value).append(",");
            }
        }
        String returStr = "";
        if (sb.length() > 0) {
            // Strips the trailing comma; with no usable rows the result is the empty string.
            returStr = sb.substring(0, sb.length() - 1);
        }
        this.getView().setReturnData(returStr);
        this.getView().returnDataToParent(returStr);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 数据列名称
        String name = (String) getFormCustomParam("name");
        this.getModel().setValue("name", name);

        // 获取已经配置的条件
        String condition = (String) getFormCustomParam(CONDITION_FIELD);
        List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        createEntryEntity(listFromCondition);
    }

    //重新生成分录
    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {
        if (CollectionUtils.isEmpty(listFromCondition)) {
            return;
        }

        // All rows are created first and then filled by index, so row order follows the parsed
        // list.
        this.getModel().batchCreateNewEntryRow("entryentity", listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            this.getModel().setValue(COMBO_FIELD, pair.p1, i);
            this.getModel().setValue(TEXT_FIELD, pair.p2, i);
        }
    }
    
    private List<Pair<String, String>> getListFromCondition(String condition) {
        if (StringUtils.isBlank(condition)) {
            return Collections.emptyList();
        }

        // Splitting on commas breaks an "in" list into separate tokens; those are regrouped below,
        // so a value holding a comma cannot round-trip as one "like" or comparison value.
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> list = Lists.newArrayListWithExpectedSize(16);
        for (String s : split) {
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair("=", value));
            } else if (s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair(">=", value));
            } else if (s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair("<=", value));
            } else if (s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair(">", value));
            } else if (s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair("<", value));
            } else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair("like", value));
            } else {
                sb.append(s).append(",");
            }
        }
        // Every token without a known prefix joins one "in" pair placed last, so "1,>5,2" becomes
        // [(">", "5"), ("in", "1,2")].
        if (sb.length() > 0) {
            list.add(new Pair<String, String>("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }

    private String getValueWithOutCondition(String s, String qcp) {
        // A token that is only an operator, such as ">=", has no value and stops the whole parse
        // with a business exception naming that token.
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("'%s'条件请设置具体值。", "DatasetConditionPlugin_0", "epm-far-formplugin")
                    , s));
        }
        return s.substring(qcp.length());
    }
}
