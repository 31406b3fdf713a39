/*
 * Builds the JSON properties of an analysis table from the JSON properties of a source component.
 * When the source holds a "dataset" object, the conversion turns each entry of the source's
 * table.property array into one column descriptor, keeping the array's order. It then parses a
 * fresh copy of the template in properties and lets the inherited setDataSet fill in the dataset
 * from the model ids and the source's dataset id. Finally it swaps the template's TableColumns for
 * the built list. Without a dataset object the result is null, and all other values, such as size,
 * position and row styling, come unchanged from the template.
 */
package kd.epm.far.formplugin.faranalysis.components.Table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.formplugin.faranalysis.components.AbstractCompoments;

/**
 * Table counterpart of the pie component: the same template-and-replace flow, but the request
 * content is a column list built from the source instead of two single keys.
 */
public class AbstarctTableComponenets extends AbstractCompoments {

    /**
     * Column key that marks the measure column. A source column with exactly this key becomes type
     * DM with col_type "2"; every other column becomes LCD with col_type "1".
     */
    protected static final String FMONEY = "FMONEY";

    /**
     * Template parsed anew per conversion. The conversion needs dataset.request.TableColumns to
     * exist here because Map.replace ignores absent keys, so removing it would leave the output
     * with no column list. The two sample columns listed in it are replaced by the ones built from
     * the source whenever a conversion succeeds.
     */
    protected String properties = "{\n" +
            "    \"c\": {\n" +
            "      \"showBack\": true,\n" +
            "      \"borderColor\": \"rgba(255,255,255, 1)\",\n" +
            "      \"bkColor\": \"rgba(255,255,255, 1)\",\n" +
            "      \"digitalFormat\": {\n" +
            "        \"unit\": 1,\n" +
            "        \"data\": \"0\",\n" +
            "        \"prefix\": \"\",\n" +
            "        \"enableThousands\": false,\n" +
            "        \"suffix\": \"\",\n" +
            "        \"align\": \"center\",\n" +
            "        \"currencySymbols\": \"¥\",\n" +
            "        \"digitalType\": \"digital\",\n" +
            "        \"decimalPlace\": 2\n" +
            "      },\n" +
            "      \"tableModel\": {\n" +
            "        \"add\": true,\n" +
            "        \"total\": {\n" +
            "          \"name\": \"总计\",\n" +
            "          \"show\": false\n" +
            "        },\n" +
            "        \"relationName\": [],\n" +
            "        \"edit\": false,\n" +
            "        \"isScroll\": false,\n" +
            "        \"show\": true,\n" +
            "        \"header\": [],\n" +
            "        \"relationId\": [],\n" +
            "        \"row\": {\n" +
            "          \"enableHG\": true,\n" +
            "          \"underline\": \"normal\",\n" +
            "          \"align\": \"center\",\n" +
            "          \"fontStyle\": \"normal\",\n" +
            "          \"enableHGW\": 1,\n" +
            "          \"foreColor\": \"#000000\",\n" +
            "          \"backColorH\": \"#0398dd\",\n" +
            "          \"enableVG\": true,\n" +
            "          \"enableVGC\": \"#dddddd\",\n" +
            "          \"backColorB\": \"#f3f3f3\",\n" +
            "          \"enableHGC\": \"#dddddd\",\n" +
            "          \"fontSize\": 14.4,\n" +
            "          \"enableVGW\": 1,\n" +
            "          \"fontWeight\": \"normal\",\n" +
            "          \"height\": 44\n" +
            "        },\n" +
            "        \"tabDims\": \"\"\n" +
            "      },\n" +
            "      \"title\": {\n" +
            "        \"backColor\": \"#fff\",\n" +
            "        \"underline\": \"none\",\n" +
            "        \"show\": true,\n" +
            "        \"fontSize\": 18,\n" +
            "        \"fontStyle\": \"normal\",\n" +
            "        \"align\": \"center\",\n" +
            "        \"foreColor\": \"#2a2a2a\",\n" +
            "        \"fontWeight\": \"normal\"\n" +
            "      },\n" +
            "      \"showBorder\": true,\n" +
            "      \"visibles\": [\n" +
            "        true,\n" +
            "        true,\n" +
            "        true\n" +
            "      ],\n" +
            "      \"borderOpacity\": 1,\n" +
            "      \"borderWidth\": 0,\n" +
            "      \"chartParameters\": false,\n" +
            "      \"opacity\": 1,\n" +
            "      \"borderStyle\": \"dotted\"\n" +
            "    },\n" +
            "    \"level\": 1,\n" +
            "    \"h\": 450,\n" +
            "    \"active\": true,\n" +
            "    \"index\": 1,\n" +
            "    \"pid\": \"0\",\n" +
            "    \"type\": \"analysis_component_table\",\n" +
            "    \"title\": \"标题\",\n" +
            "    \"w\": 500,\n" +
            "    \"name\": \"表格1\",\n" +
            "    \"x\": 10,\n" +
            "    \"y\": 10,\n" +
            "    \"id\": \"1650603599111247872\",\n" +
            "    \"dataset\": {\n" +
            "      \"number\": \"fdsf\",\n" +
            "      \"request\": {\n" +
            "        \"TableColumns\": [\n" +
            "          {\n" +
            "            \"number\": \"Year\",\n" +
            "            \"rename\": \"财年\",\n" +
            "            \"name\": \"财年\",\n" +
            "            \"checked\": false,\n" +
            "            \"id\": \"Year\",\n" +
            "            \"type\": \"LCD\",\n" +
            "            \"col_type\": \"1\"\n" +
            "          },\n" +
            "          {\n" +
            "            \"number\": \"FMONEY\",\n" +
            "            \"rename\": \"度量值\",\n" +
            "            \"name\": \"度量值\",\n" +
            "            \"checked\": false,\n" +
            "            \"id\": \"FMONEY\",\n" +
            "            \"type\": \"DM\",\n" +
            "            \"col_type\": \"2\"\n" +
            "          }\n" +
            "        ]\n" +
            "      },\n" +
            "      \"dimParams\": [],\n" +
            "      \"name\": \"fsdf\",\n" +
            "      \"datesetFilterItems\": [],\n" +
            "      \"id\": \"1629644529306962944\",\n" +
            "      \"detail\": [\n" +
            "        {\n" +
            "          \"number\": \"Year\",\n" +
            "          \"name\": \"财年\",\n" +
            "          \"member\": [\n" +
            "            \"FY2023\"\n" +
            "          ],\n" +
            "          \"id\": \"Year\",\n" +
            "          \"type\": \"LCD\",\n" +
            "          \"col_type\": \"1\"\n" +
            "        },\n" +
            "        {\n" +
            "          \"number\": \"FMONEY\",\n" +
            "          \"name\": \"度量值\",\n" +
            "          \"id\": \"FMONEY\",\n" +
            "          \"type\": \"DM\",\n" +
            "          \"col_type\": \"2\"\n" +
            "        }\n" +
            "      ],\n" +
            "      \"type\": \"2\",\n" +
            "      \"varParams\": []\n" +
            "    }\n" +
            "  }";

    /**
     * Delegates entirely to the superclass; no table-specific setup happens here.
     */
    public AbstarctTableComponenets(DynamicObject moduleDy, String moduletype) {
        super(moduleDy, moduletype);
    }


    /**
     * Returns the converted JSON text, or null when the source has no dataset object.
     */
    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
        // A missing dataset object skips the column building too and returns null.
        if (fidmObject.getJSONObject("dataset") != null) {
            // Source dataset id, with 0L passed as the last lookup argument; it is handed to
            // setDataSet below.
            Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id", 0L);
            // Columns are collected in source order. An empty property array leaves TableColumns
            // as an empty array rather than keeping the template's sample columns.
            JSONArray tableColumns = new JSONArray();
            // Each element of table.property is read as a JSON object carrying column and
            // column_default_name.
            JSONArray fidmTableColumn = DisclosureJsonHelper.getJSONArray(fidmObject, "table", "property");
            for (int i = 0; i < fidmTableColumn.size(); i++) {
                JSONObject farColObj = new JSONObject();
                JSONObject fidmColObj = fidmTableColumn.getJSONObject(i);
                // number and id both take the source column key, while name and rename both take
                // its default display name. For example,
                // {"column":"Year","column_default_name":"Fiscal year"} yields number=id=Year and
                // name=rename=Fiscal year.
                farColObj.fluentPut("number", fidmColObj.get("column"));
                farColObj.fluentPut("rename", fidmColObj.get("column_default_name"));
                farColObj.fluentPut("name", fidmColObj.get("column_default_name"));
                // Every built column gets checked set to the string "False".
                farColObj.fluentPut("checked", "False");
                farColObj.fluentPut("id", fidmColObj.get("column"));
                // With the constant on the left the test works even when the entry has no column
                // key: null compares unequal and the column is typed LCD. Matching is exact and
                // case-sensitive, so "fmoney" is also LCD.
                if (FMONEY.equals(fidmColObj.getString("column"))) {
                    farColObj.fluentPut("type", "DM");
                    farColObj.fluentPut("col_type", "2");
                } else {
                    farColObj.fluentPut("type", "LCD");
                    farColObj.fluentPut("col_type", "1");
                }
                tableColumns.add(farColObj);
            }
            // Fresh template copy per call, so the template string is never altered.
            JSONObject farObject = JSONObject.parseObject(properties);
            // Dataset setup runs before the replacement, so the built column list below is what
            // reaches the output even if setDataSet writes TableColumns.
            this.setDataSet(farObject, dmModelId, sourceModelId, 0L, dataSetId);
            // Replaces the whole sample array with the built one in a single step.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("TableColumns",tableColumns);
            // Compact fastjson serialization of the finished table properties.
            return JSONObject.toJSONString(farObject);
        }
        return null;
    }

}
