/*
 * Builds, for drill-down, a per-dimension map from the second part of each semicolon-separated
 * cell value to its first part. setDataDrillingInfo accepts only a list of row maps and ignores
 * any other input, including null. Repeated calls add to the same map, and getDataDrillingInfo
 * returns that live map.
 */
package kd.epm.far.formplugin.faranalysis.domain;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DrillingData {
	private Map<String, LinkedHashMap<String, String>> DataDrillingInfo = new HashMap<>(12);

	public void setDataDrillingInfo(Object sourceData, Set<String> DimNumber) {
		Set<String> flag = new HashSet<>(12);
		// Anything that is null or not a List leaves the map unchanged.
		if (Objects.nonNull(sourceData) && sourceData instanceof List) {
			List<Map<String, Object>> data = (List<Map<String, Object>>) sourceData;
			for (Map<String, Object> datum : data) {
				for (Map.Entry<String, Object> entry : datum.entrySet()) {
					String key = entry.getKey();
					// Null keys and the amount column "fmoney" (in any letter case) are never
					// treated as dimensions.
					if (key == null || "fmoney".equalsIgnoreCase(key)) {
						continue;
					}
					String value = entry.getValue().toString();
					// The key and raw value are joined to recognize pairs already processed, so a
					// repeated cell is stored only once.
					String longNumber = key + value;
					String[] split = value.split(";");
					// For example, key "entity" with value "E01;Entity One" stores "Entity One" ->
					// "E01" under "entity", provided "entity" is in DimNumber. A value without a
					// semicolon is skipped.
					if (split.length > 1 && flag.add(longNumber) && DimNumber.contains(key)) {
						if (DataDrillingInfo.containsKey(key)) {
							DataDrillingInfo.get(key).put(split[1], split[0]);
						} else {
							LinkedHashMap<String, String> dim = Maps.newLinkedHashMapWithExpectedSize(12);
							dim.put(split[1], split[0]);
							DataDrillingInfo.put(key, dim);
						}
					}
				}
			}
		}

	}

	public Map<String, LinkedHashMap<String, String>> getDataDrillingInfo() {
		return DataDrillingInfo;
	}
}
