/*
 * Lets the user pick fields of a built-in business object for a dataset join, and returns the
 * chosen field keys with their display names. On creation, it fills a multi-select combo with
 * every field of the entity named by the joinsource parameter, and preselects the keys passed in
 * selectfields. A click builds a map from field key to localized display name, sends it to the
 * parent as JSON and closes the form. If no field is selected, it closes without returning data.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.enums.DefinedImpSourceEnum;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @Description 数据集关联字段插件
 * @ClassName DatasetJoinPlugin
 */
public class DatasetJoinPlugin extends AbstractBaseDMFormPlugin {

    //常量
    private static final String JOIN_SOURCE = "joinsource";
    private static final String JOIN_SELECT_FIELDS = "joinselectfields";
    private static final String JOIN_SELECT_FIELDS_NUM = "selectfields";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The multi-select value is a comma-separated string of field keys; keys that are not
        // fields of the entity are dropped from the returned map.
        Object value = getModel().getValue(JOIN_SELECT_FIELDS);
        if (Objects.nonNull(value)) {
            String[] split = value.toString().split(",");
            String joinSource = (String) getView().getFormShowParameter().getCustomParam(JOIN_SOURCE);
            MainEntityType userEntity = DatasetUtil.getEntityType(joinSource);
            Map<String, IDataEntityProperty> allFields = userEntity.getAllFields();
            // The map is sized for all selected keys; for example, "name,number" yields two
            // entries when both are fields of the entity.
            Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(split.length);
            for (String s : split) {
                if (allFields.containsKey(s)) {
                    returnMap.put(s, allFields.get(s).getDisplayName().getLocaleValue());
                }
            }
            // The same JSON is both set as the view's return data and pushed to the parent.
            getView().setReturnData(SerializationUtils.toJsonString(returnMap));
            getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
        }
        getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取传入参数 源类型
        String joinSource = (String) getView().getFormShowParameter().getCustomParam(JOIN_SOURCE);
        //获取内置实体
        Map<String, DefinedImpSourceEnum> allSource = DefinedImpSourceEnum.getAllSource();
        //检查是否为内置
        if (!allSource.containsKey(joinSource)) {
            // Sources that are not built-in leave the combo empty and preselect nothing.
            return;
        }
        //初始化
        initFieldCombo(joinSource);

        String selectFields = (String) getView().getFormShowParameter().getCustomParam(JOIN_SELECT_FIELDS_NUM);
        // The incoming comma-separated key string becomes the combo's initial selection.
        getModel().setValue(JOIN_SELECT_FIELDS, selectFields);
    }

    /**
     * 初始化业务对象字段 Combo组件
     *
     * @param number 业务对象 编码
     */
    private void initFieldCombo(String number) {
        //获取表结构
        MainEntityType userEntity = DatasetUtil.getEntityType(number);

        Map<String, IDataEntityProperty> allFields = userEntity.getAllFields();
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(allFields.size());

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            items.add(new ComboItem(entry.getValue().getDisplayName(), entry.getKey()));
        }
        ComboEdit selectComboEdit = this.getControl(JOIN_SELECT_FIELDS);
        selectComboEdit.setComboItems(items);
    }

}
