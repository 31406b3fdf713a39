/*
 * Edit form for the online document service configuration item. On new data it loads the item
 * named by the opener's modelId and paramNumber, shows its read-only header fields, and parses its
 * configtext JSON into the domain, appid and appsecrect fields. Saving writes those three fields
 * back as JSON configtext, hands the boolean result to the parent view and closes. The save button
 * is disabled when MemberPermHelper.getDisModelAdmin("fidm") returns null or an empty set.
 */
package kd.epm.far.formplugin.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * @desc 在线文档服务配置编辑
 */
public class DMConfigEditFIDM02Plugin extends AbstractBaseBasicPlugIn {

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
        // With no stored item the fields stay blank, but the save button can still be enabled.
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, "name","number","description");
            String configtext = item.get("configtext").toString();
            // An empty configtext is replaced by a default JSON whose appid and appsecrect are
            // empty strings and whose domain holds a preset address.
            if (StringUtils.isEmpty(configtext)){
                configtext=  "{\"appsecrect\":\"\",\"domain\":\"https://wwo.wps.cn/office/\",\"appid\":\"\"}";
            }
            JSONObject jsonObject = JSON.parseObject(configtext);

            this.getModel().setValue("domain", jsonObject.getString("domain"));
            this.getModel().setValue("appid", jsonObject.getString("appid"));
            this.getModel().setValue("appsecrect", jsonObject.getString("appsecrect"));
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
        // The keys written here match those read in afterCreateNewData, so saved text loads back
        // into the same fields.
        jsonObject.put("domain",this.getValue("domain").toString().trim());
        jsonObject.put("appid",this.getValue("appid").toString().trim());
        jsonObject.put("appsecrect",this.getValue("appsecrect").toString().trim());
        // The config value is passed as an empty string; for this item the settings travel only in
        // configtext.
        boolean result = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), "",jsonObject.toJSONString());

        // A parent such as DMConfigListPlugin treats any return that is not null or false as a
        // successful save.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Both custom parameters must be supplied by the view that opens this form.
     */
    private Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }


}
