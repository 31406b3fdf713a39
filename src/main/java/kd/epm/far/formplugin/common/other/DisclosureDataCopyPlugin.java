/*
 * Copy dialog that is opened by another form. It reads a CopyFormParam from the form's input
 * parameters and pre-fills the new number and name from it. When OK is clicked, it asks
 * GeneralCopyHepler to copy the data under the number and name the user entered, then sends the
 * JSON-serialized result back to the parent view and closes. Finally it writes a success or
 * failure operation log, using log parameters that the parent view holds under COPY_LOG.
 */
package kd.epm.far.formplugin.common.other;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogUtil;
import kd.epm.far.common.common.log.oplog.OperationResult;

/**
 * 公共的数据复制插件
 */
public class DisclosureDataCopyPlugin extends AbstractFormPlugin {

    /**
     * Key under which the parent view stores the operation-log parameters for the copy.
     */
    private static final String COPY_LOG = "COPY_LOG";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CopyFormParam input = getFormInputParam();

        // Empty initial values are skipped, so those fields keep their new-record defaults.
        if (StringUtils.isNotEmpty(input.getInitNumber())) {
            this.getModel().setValue("number", input.getInitNumber());
        }

        if (StringUtils.isNotEmpty(input.getInitName())) {
            this.getModel().setValue("name", input.getInitName());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control cl = (Control) evt.getSource();
        String key = cl.getKey();
        switch(key) {
            // 确定
            case "btnok":
                // The log parameters are read from the parent view before Save runs, because a
                // successful Save closes this dialog.
                AnalysisOpLogParam logParam = AnalysisOpLogUtil.getLogParamFromView(getView().getParentView(), COPY_LOG);
                // Exactly one log entry is written per OK click, whether the copy succeeds or
                // fails.
                if (Save()) {
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } else {
                    logParam.buildOpResult(OperationResult.FAILURE);
                }
                AnalysisOpLogHelper.writeOperationLog(logParam);
                break;
            default:
                break;
        }
    }

    private boolean Save() {
        String newNumber = this.getModel().getValue("number").toString();
        String newName = this.getModel().getValue("name").toString();
        try {
            CopyFormParam input = getFormInputParam();
            CopyFormResult result = GeneralCopyHepler.copyData(input, newNumber,newName);
            // A null result counts as a failure, and the dialog stays open.
            if (result == null) {
                return false;
            }
            // The result is handed to the parent as a JSON string before closing, so the parent's
            // close callback can read it.
            getView().returnDataToParent(JSON.toJSONString(result));
            getView().close();
            return true;
        }catch (KDBizException bizEx) {
            getView().showTipNotification(bizEx.getMessage());
            return false;
        }
    }

    private  CopyFormParam getFormInputParam() {
        // Deserializes the view's input parameter into CopyFormParam; both lifecycle steps use it,
        // so they read the same input.
        return DisclosureFormHelper.getFormInputParam(getView(), CopyFormParam.class,true);
    }
}
