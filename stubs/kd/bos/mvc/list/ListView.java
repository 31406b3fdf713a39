// Stand-in of the host platform: an open list page: the form view with its main bill list over the listed entity.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Meta;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter, Meta meta) {
        super(parameter, meta);
    }

    /** The list of the listed entity: the first bill list control of the form. */
    public BillList getBillList() {
        return (BillList) controls.values().stream().filter(c -> c instanceof BillList).findFirst().orElse(null);
    }

    /** The listed entity. */
    public String getBillFormId() {
        BillList list = getBillList();
        return list != null ? list.getBillFormId() : entityId;
    }
}
