// Stand-in of the host platform: one bill read from an import file: its field values and its place in the file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final String sheetName;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, String sheetName) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sheetName = sheetName;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getSheetName() {
        return sheetName;
    }
}
