// Stand-in of the host platform: the context of one import run: the importing view, log id, target bill, save operation and options.
package kd.bos.form.plugin.impt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient IFormView view;
    private final String logId;
    private final String serviceAppId;
    private final String checkRightAppId;
    private final String listName;
    private final String billFormId;
    private final String opSaveKey;
    private final String url;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(IFormView view, String logId, String serviceAppId, String checkRightAppId, String listName,
            String billFormId, String opSaveKey, String url) {
        this.view = view;
        this.logId = logId;
        this.serviceAppId = serviceAppId;
        this.checkRightAppId = checkRightAppId;
        this.listName = listName;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        this.url = url;
    }

    public ImportContext addOption(String key, Object value) {
        option.put(key, value);
        return this;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public String getLogId() {
        return logId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    /** The app the import runs for (its service app). */
    public String getAppId() {
        return serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public String getListName() {
        return listName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getOpSaveKey() {
        return opSaveKey;
    }

    public String getUrl() {
        return url;
    }
}
