/*
 * Builds the JSON properties of an analysis pie chart from the JSON properties of a source
 * component. The conversion method parses the source string. Only when the source holds a
 * "dataset" object does it go on. It parses a fresh copy of the template held in properties and
 * hands that copy to the inherited setDataSet, together with the model ids and the source's
 * dataset id. It then overwrites two request keys with the source's legend and detail values and
 * serializes the result. A source without a dataset object yields null, and everything the
 * conversion does not touch keeps the template's value, so layout, styling and chart defaults all
 * come from the template.
 */
package kd.epm.far.formplugin.faranalysis.components.Pie;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.formplugin.faranalysis.components.AbstractCompoments;

/**
 * Pie variant of AbstractCompoments whose only state of its own is the template string;
 * construction is left entirely to the superclass, and the overridden conversion reads only its
 * arguments and that template.
 */
public class AbstractPieComponents extends AbstractCompoments {

    /**
     * JSON template for a new pie component, parsed anew on every conversion so the string itself
     * is never modified. The conversion relies on the path dataset.request existing here, with the
     * keys legendNumber and displayValueNumber already present, because Map.replace only changes
     * keys that exist; dropping either key would leave the output with no such key at all. It is
     * an instance field rather than static, so a subclass can assign a different template that the
     * inherited conversion then uses.
     */
    protected String properties = "{\n" +
            "    \"c\": {\n" +
            "      \"showBack\": true,\n" +
            "      \"borderColor\": \"rgba(255,255,255, 1)\",\n" +
            "      \"chartModel\": {\n" +
            "        \"add\": true,\n" +
            "        \"relationName\": [],\n" +
            "        \"edit\": false,\n" +
            "        \"drillMem\": \"\",\n" +
            "        \"relationId\": [],\n" +
            "        \"drill\": false\n" +
            "      },\n" +
            "      \"bkColor\": \"rgba(255,255,255, 1)\",\n" +
            "      \"minWidth\": 200,\n" +
            "      \"title\": {\n" +
            "        \"backColor\": \"#ffffff\",\n" +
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
            "      \"minHeight\": 260,\n" +
            "      \"borderOpacity\": 1,\n" +
            "      \"borderWidth\": 0,\n" +
            "      \"chartParameters\": false,\n" +
            "      \"opacity\": 1,\n" +
            "      \"borderStyle\": \"dotted\",\n" +
            "      \"config\": {\n" +
            "        \"axisValue\": {\n" +
            "          \"min\": 0,\n" +
            "          \"max\": 0,\n" +
            "          \"enabled\": false\n" +
            "        },\n" +
            "        \"tagRotate\": 0,\n" +
            "        \"rotate\": 0,\n" +
            "        \"waterfull\": {\n" +
            "          \"colors\": {\n" +
            "            \"summary\": \"#0c8fff\",\n" +
            "            \"up\": \"#1aab40\",\n" +
            "            \"down\": \"#d64554\"\n" +
            "          }\n" +
            "        },\n" +
            "        \"orient\": \"vertical\",\n" +
            "        \"openStyle\": \"\",\n" +
            "        \"digitalFormat\": {\n" +
            "          \"unit\": 1,\n" +
            "          \"data\": \"10000000.1234\",\n" +
            "          \"unitarea\": 1,\n" +
            "          \"prefix\": \"\",\n" +
            "          \"enableThousands\": false,\n" +
            "          \"dataLabelType\": \"default\",\n" +
            "          \"suffix\": \"\",\n" +
            "          \"currencySymbols\": \"¥\",\n" +
            "          \"digitalType\": \"digital\",\n" +
            "          \"decimalPlace\": 2\n" +
            "        },\n" +
            "        \"show\": true,\n" +
            "        \"xDigitalFormat\": {\n" +
            "          \"unit\": 1,\n" +
            "          \"data\": \"10000000.1234\",\n" +
            "          \"unitarea\": 1,\n" +
            "          \"prefix\": \"\",\n" +
            "          \"enableThousands\": true,\n" +
            "          \"dataLabelType\": \"default\",\n" +
            "          \"suffix\": \"\",\n" +
            "          \"currencySymbols\": \"¥\",\n" +
            "          \"digitalType\": \"digital\",\n" +
            "          \"decimalPlace\": 2\n" +
            "        },\n" +
            "        \"yLDigitalFormat\": {\n" +
            "          \"unit\": 1,\n" +
            "          \"data\": \"10000000.1234\",\n" +
            "          \"unitarea\": 1,\n" +
            "          \"prefix\": \"\",\n" +
            "          \"enableThousands\": true,\n" +
            "          \"dataLabelType\": \"default\",\n" +
            "          \"suffix\": \"\",\n" +
            "          \"currencySymbols\": \"¥\",\n" +
            "          \"digitalType\": \"digital\",\n" +
            "          \"decimalPlace\": 2\n" +
            "        },\n" +
            "        \"legendPos\": 4,\n" +
            "        \"yDigitalFormat\": {\n" +
            "          \"unit\": 1,\n" +
            "          \"data\": \"10000000.1234\",\n" +
            "          \"unitarea\": 1,\n" +
            "          \"prefix\": \"\",\n" +
            "          \"enableThousands\": true,\n" +
            "          \"dataLabelType\": \"default\",\n" +
            "          \"suffix\": \"\",\n" +
            "          \"currencySymbols\": \"¥\",\n" +
            "          \"digitalType\": \"digital\",\n" +
            "          \"decimalPlace\": 2\n" +
            "        },\n" +
            "        \"label\": \"\",\n" +
            "        \"sort\": \"\",\n" +
            "        \"nextLevelData\": \"\",\n" +
            "        \"yTextStyle\": {\n" +
            "          \"color\": \"#6f6f6f\",\n" +
            "          \"fontSize\": \"12\",\n" +
            "          \"fontStyle\": \"normal\",\n" +
            "          \"fontWeight\": \"normal\"\n" +
            "        },\n" +
            "        \"tagTextStyle\": {\n" +
            "          \"color\": \"#6f6f6f\",\n" +
            "          \"fontSize\": 12,\n" +
            "          \"fontStyle\": \"normal\",\n" +
            "          \"fontWeight\": \"normal\"\n" +
            "        },\n" +
            "        \"p\": 4,\n" +
            "        \"unit\": 1,\n" +
            "        \"xTextStyle\": {\n" +
            "          \"color\": \"#6f6f6f\",\n" +
            "          \"fontSize\": \"12\",\n" +
            "          \"fontStyle\": \"normal\",\n" +
            "          \"fontWeight\": \"normal\"\n" +
            "        },\n" +
            "        \"top\": \"center\",\n" +
            "        \"left\": \"right\",\n" +
            "        \"map\": {\n" +
            "          \"dataDisplayMode\": 0,\n" +
            "          \"mapColorConfigMode\": 5,\n" +
            "          \"type\": \"china\",\n" +
            "          \"displayMode\": 0\n" +
            "        },\n" +
            "        \"dashboard\": {\n" +
            "          \"datasetFormula\": [\n" +
            "            {},\n" +
            "            {},\n" +
            "            {},\n" +
            "            {}\n" +
            "          ],\n" +
            "          \"data\": \"50\",\n" +
            "          \"max\": 100,\n" +
            "          \"prefix\": \"\",\n" +
            "          \"datasetTypes\": [\n" +
            "            \"\",\n" +
            "            \"\",\n" +
            "            \"\",\n" +
            "            \"\"\n" +
            "          ],\n" +
            "          \"suffix\": \"\",\n" +
            "          \"currencySymbols\": \"¥\",\n" +
            "          \"decimalPlace\": 2,\n" +
            "          \"targetValueCount\": 2,\n" +
            "          \"unit\": 1,\n" +
            "          \"min\": 0,\n" +
            "          \"enableThousands\": false,\n" +
            "          \"aimValues\": [\n" +
            "            30,\n" +
            "            70\n" +
            "          ],\n" +
            "          \"digitalType\": \"digital\"\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "    \"level\": 1,\n" +
            "    \"h\": 320,\n" +
            "    \"active\": true,\n" +
            "    \"index\": 1,\n" +
            "    \"pid\": \"0\",\n" +
            "    \"type\": \"analysis_pie_chart_pie\",\n" +
            "    \"title\": \"标题\",\n" +
            "    \"s\": \"\",\n" +
            "    \"w\": 500,\n" +
            "    \"name\": \"饼图1\",\n" +
            "    \"x\": 10,\n" +
            "    \"y\": 10,\n" +
            "    \"id\": \"1650069526856952832\",\n" +
            "    \"dataset\": {\n" +
            "      \"number\": \"fdsf\",\n" +
            "      \"request\": {\n" +
            "        \"displayValueNumber\": \"FMONEY\",\n" +
            "        \"yTitleShow\": true,\n" +
            "        \"sortSelectX\": \"\",\n" +
            "        \"sortSelectY\": \"\",\n" +
            "        \"xTitleShow\": true,\n" +
            "        \"legendNumber\": \"Year\",\n" +
            "        \"ynameRotate\": 0,\n" +
            "        \"xnameRotate\": 0,\n" +
            "        \"yAxisLineNumbers\": []\n" +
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
            "    },\n" +
            "    \"switchXY\": false\n" +
            "  }";

    /**
     * Passes the module record and type string straight to the superclass; no pie-specific setup
     * happens here.
     */
    public AbstractPieComponents(DynamicObject moduleDy, String moduletype) {
        super(moduleDy, moduletype);
    }

    /**
     * Returns the converted JSON text, or null when the source has no dataset object; callers must
     * handle that null.
     */
    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        // The source is parsed with fastjson and only read from, never written back.
        JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
        // A missing or null dataset entry sends control past all the work to the null return at
        // the end.
        if (fidmObject.getJSONObject("dataset") != null) {
            // Reads the nested dataset.id of the source, with 0L passed as the last lookup
            // argument; this id is what ties the new component to the same dataset.
            Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id", 0L);
            // The legend and detail values come from the source's specialMap object, not from its
            // dataset. For example, a specialMap of {"legend":"Year","detail":"FMONEY"} ends up as
            // legendNumber Year and displayValueNumber FMONEY in the output request.
            String legend = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "legend", "");
            String detail = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "detail", "");
            // A fresh parse on each call means two conversions never share one object and the
            // template text stays intact for the next call.
            JSONObject farObject = JSONObject.parseObject(properties);
            // The dataset setup works on the new copy first. Because the two replacements come
            // after this call, their values are the ones that reach the output even if setDataSet
            // also writes those request keys.
            this.setDataSet(farObject, dmModelId, sourceModelId, 0L, dataSetId);
            // Map.replace writes only when the key already exists, which the template guarantees
            // for legendNumber.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("legendNumber",legend);
            // Same rule for displayValueNumber: it holds the source's specialMap detail value.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("displayValueNumber",detail);

            // Serialized with fastjson defaults, which gives compact JSON rather than the indented
            // layout of the template.
            return JSONObject.toJSONString(farObject);
        }
        return null;
    }


}
