/*
 * Shows a module preview from a JSON result string handed in as a form parameter. On new data, the
 * string is read from the page cache, or else from the form's custom parameter and then cached.
 * Its pageConfig gets isModule set to true, and it is serialized and passed to previewCallBack.
 * previewCallBack deserializes it, caches the JSON text under the same key and passes the
 * serialized data to the parent handler with false. Any failure, such as a missing pageConfig
 * object, is reported through dataError.
 */
package kd.epm.far.formplugin.faranalysis.moudle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;

public class ModulePreviewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {
    private static final String KEY_PREVIEW_RESULT_STR="KEY_PREVIEW_RESULT_STR";
    private static final String PREVIEWRESULTSTR="previewResultStr";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    private void initData(){
        try {
            String previewResultStr=this.getPreviewResultStr();
            if (!StringUtils.isEmpty(previewResultStr)) {
                JSONObject jsonObject=JSONObject.parseObject(previewResultStr);
                jsonObject.getJSONObject("pageConfig").put("isModule",true);
                previewCallBack(ObjectSerialUtil.toByteSerialized(JSON.toJSONString(jsonObject)));
            }
        }catch(Exception ex){
            dataError(ex);
        }
    }

    private String getPreviewResultStr(){
        // The page cache is checked before the custom parameter, so once previewCallBack has
        // stored its text, later reads return the text with isModule set rather than the original
        // parameter.
        String previewResultStr=this.getView().getPageCache().get(KEY_PREVIEW_RESULT_STR);
        if(StringUtils.isEmpty(previewResultStr)){
            previewResultStr=(String)this.getFormCustomParam(PREVIEWRESULTSTR);
            this.getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, previewResultStr);
        }
        return previewResultStr;
    }

    @Override
    protected boolean dimMemberReturn(Object returnData) {
        if (!super.dimMemberReturn(returnData)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean previewCallBack(Object returnData) {

        if(Objects.isNull(returnData)){
            return false;
        }
        String eventArgs =(String) deSerializedBytes((String)returnData);
        this.getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, eventArgs);
        return super.previewCallBack(returnData,false);
    }

}
