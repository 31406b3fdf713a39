/*
 * Builds one flat map from dimension number to member number out of one or two input maps. Entries
 * are filtered and turned into strings on the way in, and when a key is in both maps the value
 * from the second map wins.
 */
package kd.epm.far.business.far.model;

import java.util.HashMap;
import java.util.Map;

import kd.epm.far.business.far.enums.MoudleLinkageEnum;

/**
 * 组件联动/下钻时附加的维度成员条件：维度编码 -> 成员编码（联动与下钻都按所选成员取数）
 */
public class AnalysisDataHandler {

    private final Map<String, String> dimMembers = new HashMap<>(8);

    public AnalysisDataHandler(MoudleLinkageEnum linkageType, Map<String, ?> dims) {
        putAll(dims);
    }

    /**
     * 联动的维度在前，下钻的维度覆盖同一维度的联动成员
     */
    public AnalysisDataHandler(MoudleLinkageEnum linkageType, Map<String, ?> linkageDims, Map<String, ?> drillingDims) {
        this(linkageType, linkageDims);
        putAll(drillingDims);
    }

    /**
     * Drops entries with a null key, a null value or a value whose text is empty, so a blank
     * selection never overwrites a member already stored. Other values are stored as
     * String.valueOf, so 7 becomes "7". A null map adds nothing.
     */
    private void putAll(Map<String, ?> dims) {
        if (dims == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : dims.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !String.valueOf(entry.getValue()).isEmpty()) {
                dimMembers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Returns the internal map itself, not a copy, so changes the caller makes show up here.
     */
    public Map<String, String> getDimMembers() {
        return dimMembers;
    }
}
