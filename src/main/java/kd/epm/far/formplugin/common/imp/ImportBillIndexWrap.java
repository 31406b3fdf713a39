/*
 * Immutable pair of an imported row and its sequence number in the import file; both are set once
 * in the constructor.
 */
package kd.epm.far.formplugin.common.imp;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 引入的一行数据及其在引入文件中的序号
 */
public class ImportBillIndexWrap {

    private final int index;
    private final ImportBillData billData;

    public ImportBillIndexWrap(int index, ImportBillData billData) {
        this.index = index;
        this.billData = billData;
    }

    public int getIndex() {
        return index;
    }

    public ImportBillData getBillData() {
        return billData;
    }
}
