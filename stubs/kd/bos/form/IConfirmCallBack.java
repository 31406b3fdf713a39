// Stand-in of the host platform: a plug-in that answers confirm dialogs.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent);
}
