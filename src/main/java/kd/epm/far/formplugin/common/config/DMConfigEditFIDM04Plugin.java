/*
 * Edit form for the AI configuration item. On new data it loads the item named by the opener's
 * modelId and paramNumber, shows its read-only header fields, and copies the Text and Module
 * entries of its configtext JSON into fields whose keys come from GPTPromptEnum. Saving rebuilds
 * that JSON from the two fields, stores it as configtext with an empty config value, returns the
 * boolean result to the parent view and closes. The save button is disabled when
 * MemberPermHelper.getDisModelAdmin("fidm") returns null or an empty set.
 */
package kd.epm.far.formplugin.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.GPTPromptEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * @desc AI配置编辑
 */
public class DMConfigEditFIDM04Plugin extends AbstractBaseBasicPlugIn {
	
	private static final String BTNSAVE = "btnsave";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNSAVE);
	}
		
	@Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(getCustomModelId(),geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, "name","number","description");

            String configtext = item.get("configtext").toString();
            // Unlike the online document form, no default is supplied; an empty configtext leaves
            // both prompt fields as they were.
            if (!StringUtils.isEmpty(configtext)) {
                JSONObject jsonObject = JSON.parseObject(configtext);

                // Field keys and JSON keys share the enum numbers, so each field maps one-to-one
                // onto a configtext entry.
                this.getModel().setValue(GPTPromptEnum.Text.getNumber(), jsonObject.getString(GPTPromptEnum.Text.getNumber()));
                this.getModel().setValue(GPTPromptEnum.Module.getNumber(), jsonObject.getString(GPTPromptEnum.Module.getNumber()));
            }
        }

        Set<Long> modelIds  = MemberPermHelper.getDisModelAdmin("fidm");

        if (modelIds==null || modelIds.size()==0){
            this.getView().setEnable(false, BTNSAVE);
        }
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
        JSONObject jsonObject =  JSON.parseObject("{}");
		// Both values are trimmed before storing, so surrounding spaces typed into the fields are
		// not saved.
		jsonObject.put(GPTPromptEnum.Text.getNumber() , this.getValue(GPTPromptEnum.Text.getNumber()).toString().trim());
		jsonObject.put(GPTPromptEnum.Module.getNumber() , this.getValue(GPTPromptEnum.Module.getNumber()).toString().trim());
		// The config value is an empty string; everything for this item is kept in configtext.
		boolean result = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), "",jsonObject.toJSONString());
        // The parent receives the boolean result; DMConfigListPlugin refreshes its list only when
        // it is not false.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
    
    /**
     * modelId and paramNumber must be set as custom parameters by the opening view.
     */
    private Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }


}
