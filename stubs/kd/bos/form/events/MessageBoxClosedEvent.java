// Stand-in of the host platform: the user answered a confirm dialog.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public MessageBoxClosedEvent(Object source, String callBackId, int resultValue) {
        this(source, callBackId, MessageBoxResult.values()[resultValue], null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The answer's name, such as "Yes". */
    public String getResultValue() {
        return result.name();
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
