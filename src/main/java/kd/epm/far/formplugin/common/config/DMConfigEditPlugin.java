/*
 * Edit form for a plain DM parameter whose value is picked from a combo box. On new data it fills
 * the combo options for the parameter number, then loads the stored item and shows its number,
 * name, selected config and description, with the header fields locked and the model and
 * configtext fields hidden. Saving requires a selected value, stores it as config with an empty
 * configtext, returns the result to the parent and closes. The save button is disabled when
 * MemberPermHelper.getDisModelAdmin("fidm") returns null or an empty set.
 */
package kd.epm.far.formplugin.common.config;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * @desc DM参数编辑
 */
public class DMConfigEditPlugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNSAVE);
    }
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // Options are loaded before the stored value is set, so the saved config can be matched
        // against the combo list.
        this.resetConfigComItems(geCustomtNumber());
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(getCustomModelId(),geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("config", item.get("config").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, "name","number","description");
            // configtext is unused by this form, because save always passes it as an empty string.
            this.getView().setVisible(false, "model","configtext");

        }

        Set<Long> modelIds  = MemberPermHelper.getDisModelAdmin("fidm");

        if (modelIds==null || modelIds.size()==0){
            this.getView().setEnable(false, BTNSAVE);
        }
    }

    /**
     * Replaces the combo's options with the items DMConfigServiceHelper.getConfigItem returns for
     * this parameter number.
     */
    private void resetConfigComItems(String number) {
        ComboEdit comboEdit = (ComboEdit) this.getControl("config");
        List<ComboItem> items = DMConfigServiceHelper.getConfigItem(number);
        comboEdit.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNSAVE.equals(key)) {
            this.save();
        }
    }

    private void save() {
        Object configVal = this.getModel().getValue("config");
        // Throwing KDBizException stops the save before anything is stored, and the form stays
        // open.
        if (configVal == null) {
            throw new KDBizException(ResManager.loadKDString("请选择参数值", "DMConfigEditPlugin_0", "epm-far-formplugin", new Object[0]));
        }
        // The selected combo value goes in as config, and configtext is left empty.
        boolean result = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), configVal.toString(),"");
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }


}
