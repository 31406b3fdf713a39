/*
 * Dialog plugin that copies a theme analysis under a number and name entered by the user. On OK it
 * requires both fields, validates the number's format and rejects a number already used in the
 * same model. It then loads the source record named by the themeId parameter and hands it to
 * copyThemeAnalysisToNew with the new values. Finally it returns TRUE to the parent view and
 * closes.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ThemeEditCopy extends AbstractFormPlugin{
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnok"});
    }
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if("btnok".equals(key)){
            String newNumber=getModel().getValue("number").toString();
            String newName=getModel().getValue("name").toString();

            // An empty number or an empty name is rejected with a tip.
            if(!StringUtils.isNotEmpty(newNumber) || !StringUtils.isNotEmpty(newName)){
                getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEdit4Copy_2", "epm-far-formplugin",
                        new Object[0]));
                return;
            }
            // Only letters, digits, dots and hyphens are allowed, and the checks below also reject
            // "..", a leading "." and a leading "-": "A-1.2" passes, while ".A" and "A..B" show a
            // tip for 5000 ms.
            String regEx = "^(?!_)[-a-zA-Z0-9.]+$";// 匹配的规则
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(newNumber);
            if (!matcher.matches() || newNumber.contains("..") || newNumber.startsWith(".") || newNumber.startsWith("-")) {
                getView().showTipNotification(
                        ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEdit4Copy_0",
                                "epm-far-formplugin", new Object[0]),
                        5000);
                return;
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long modelId = (Long) customParams.get("modelId");
            Object themeId = customParams.get("themeId");

            // The exact new number is checked within the model given by the "modelId" parameter,
            // with no "_copy" suffix.
            boolean exists = QueryServiceHelper.exists("far_themeanalysis",
                    new QFilter("number", "=", newNumber).and(new QFilter("model", "=", modelId)).toArray());
            if (exists) {
                String tips = String.format(ResManager.loadKDString("复制失败。复制后的主题分析编码与“%1$s”编码重复，请修改“%2$s”编码后再执行复制。",
                        "ThemeAnalysisListPlugin_10", "epm-far-formplugin", new Object[0]), new Object[] {newNumber, newNumber});
                getView().showTipNotification(tips);

                return;
            }

            // Without a themeId nothing is copied and the dialog stays open.
            if(Objects.nonNull(themeId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(themeId,"far_themeanalysis");
                List<DynamicObject> dyList = new ArrayList<>();
                // Only the loaded object is changed here; the helper copies it again with the same
                // non-null values and saves just the copy.
                dynamicObject.set("number",newNumber);
                dynamicObject.set("name",newName);
                dyList.add(dynamicObject);
                ThemeAnalysisServiceHelper.copyThemeAnalysisToNew(dyList,newNumber,newName);
                getView().returnDataToParent(Boolean.TRUE);
                getView().close();
            }
        }
    }
}
