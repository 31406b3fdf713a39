/*
 * Builds, with chained build and append calls, the contents of one operation log entry or a batch
 * of entries. Category, operation and result default to UNDEFINED, UNSUPPORTED and SUCCESS when
 * unset. AnalysisOpLogHelper formats a line from either the single-entry values or each batch
 * array. toString and fromString carry the same content through JSON text, such as text parked in
 * a page cache.
 */
package kd.epm.far.common.common.log.oplog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

/**
 * What one operation log entry (or one batch of entries) records. formatParams are the values of a
 * single entry; batchFormatParams hold one value array per entry of a batch. toString gives a JSON
 * text that AnalysisOpLogUtil reads back.
 */
public class AnalysisOpLogParam {
    private OperationCategory subject = OperationCategory.UNDEFINED;
    private OperationName opName = OperationName.UNSUPPORTED;
    private OperationResult opResult = OperationResult.SUCCESS;
    private String formNumber;
    private String appId;
    /**
     * Not final, because buildFormatParams swaps in a new list; appendFormatParams adds to the
     * current one.
     */
    private List<Object> formatParams = new ArrayList<>();
    /**
     * Each element is one batch entry's value array, stored as given.
     */
    private final List<Object[]> batchFormatParams;

    public AnalysisOpLogParam() {
        this(1);
    }

    public AnalysisOpLogParam(int batchSize) {
        // Zero or negative sizes become capacity 1, because ArrayList throws on a negative
        // capacity.
        batchFormatParams = new ArrayList<>(Math.max(batchSize, 1));
    }

    public AnalysisOpLogParam buildOpCategory(OperationCategory subject) {
        this.subject = subject;
        return this;
    }

    public AnalysisOpLogParam buildOpName(OperationName opName) {
        this.opName = opName;
        return this;
    }

    public AnalysisOpLogParam buildOpResult(OperationResult opResult) {
        this.opResult = opResult;
        return this;
    }

    public AnalysisOpLogParam buildFormNumber(String formNumber) {
        this.formNumber = formNumber;
        return this;
    }

    public AnalysisOpLogParam buildFormNumber(IFormView view) {
        // With no view, the form number becomes null rather than throwing.
        this.formNumber = view == null ? null : view.getEntityId();
        return this;
    }

    public AnalysisOpLogParam buildAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public AnalysisOpLogParam buildAppId(IFormView view) {
        this.appId = view == null ? null : view.getFormShowParameter().getAppId();
        return this;
    }

    /** Replaces the values of a single entry. */
    public AnalysisOpLogParam buildFormatParams(Object... params) {
        // Copies into an ArrayList, because the list from Arrays.asList is fixed-size and later
        // appends would fail. A null array gives an empty list.
        formatParams = new ArrayList<>(params == null ? new ArrayList<>() : Arrays.asList(params));
        return this;
    }

    /** Adds values after those already set. */
    public AnalysisOpLogParam appendFormatParams(Object... params) {
        if (params != null) {
            formatParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    /** Adds the values of one more batch entry. */
    public AnalysisOpLogParam buildBatchFormatParams(Object... params) {
        // A call with no arguments adds an empty array, which still produces one log entry.
        batchFormatParams.add(params);
        return this;
    }

    /** Adds one batch entry per value array. */
    public AnalysisOpLogParam buildFormatParamsList(List<Object[]> paramsList) {
        // A null list throws NullPointerException, because ArrayList.addAll needs a collection.
        batchFormatParams.addAll(paramsList);
        return this;
    }

    public OperationCategory getSubject() {
        return subject;
    }

    public OperationName getOpName() {
        return opName;
    }

    public OperationResult getOpResult() {
        return opResult;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getAppId() {
        return appId;
    }

    public Object[] getFormatParams() {
        // toArray gives a new array on each call, so changing it leaves this parameter unchanged.
        return formatParams.toArray();
    }

    public List<Object[]> getBatchFormatParams() {
        return batchFormatParams;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // Enum constants are written by name() and read back with valueOf, so renaming a constant
        // breaks reading text written before the rename.
        json.put("subject", subject.name());
        json.put("opName", opName.name());
        json.put("opResult", opResult.name());
        json.put("formNumber", formNumber);
        json.put("appId", appId);
        json.put("formatParams", formatParams);
        // fastjson writes each Object[] as a nested JSON array, which fromString reads back with
        // getJSONArray.
        json.put("batchFormatParams", batchFormatParams);
        return json.toJSONString();
    }

    /** Reads back the text of toString. */
    public static AnalysisOpLogParam fromString(String text) {
        JSONObject json = JSON.parseObject(text);
        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
        AnalysisOpLogParam param = new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.valueOf(json.getString("subject")))
                .buildOpName(OperationName.valueOf(json.getString("opName")))
                .buildOpResult(OperationResult.valueOf(json.getString("opResult")))
                .buildFormNumber(json.getString("formNumber"))
                .buildAppId(json.getString("appId"));
        JSONArray params = json.getJSONArray("formatParams");
        if (params != null) {
            // After a round trip, values come back as the types fastjson parses, such as Integer
            // or String, not necessarily the types that were first set.
            param.buildFormatParams(params.toArray());
        }
        JSONArray batch = json.getJSONArray("batchFormatParams");
        if (batch != null) {
            for (int i = 0; i < batch.size(); i++) {
                param.buildBatchFormatParams(batch.getJSONArray(i).toArray());
            }
        }
        return param;
    }
}
