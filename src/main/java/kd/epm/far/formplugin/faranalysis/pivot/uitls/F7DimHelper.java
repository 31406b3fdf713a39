/*
 * Builds a fixed map from dimension keys to a flag, and renders it as a comma-separated expression
 * in which each key is suffixed with "$Curs" or "$Cur" depending on its flag.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.HashMap;
import java.util.Map;

public class F7DimHelper  {
    public static Map<String, Boolean> getCMF7Config() {
        // Holds seven entries; as a HashMap, its iteration order in getCMExExpression follows
        // hashing, not the order of the puts.
        Map<String, Boolean> defaultCmDims = new HashMap<>(12);
        defaultCmDims.put("S", true);
        defaultCmDims.put("FY", true);
        defaultCmDims.put("P", true);
        defaultCmDims.put("C", true);
        defaultCmDims.put("E", true);
        defaultCmDims.put("BP", false);
        defaultCmDims.put("AT", false);
        return defaultCmDims;
    }

    public static String getCMExExpression() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> entry: getCMF7Config().entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();
            if (key != null) {
                // For example, "S" with true yields "S.$Curs," and "BP" with false yields
                // "BP.$Cur,".
                sb.append(key).append(".").append(getCurOrCurs(value)).append(",");
            }
        }
        // Drops the trailing comma left by the last entry; an empty builder is left unchanged.
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String getCurOrCurs(boolean isCurs) {
        return isCurs ? "$Curs" : "$Cur";
    }

    public static void main(String[] args) {
        getCMExExpression();
    }
}
