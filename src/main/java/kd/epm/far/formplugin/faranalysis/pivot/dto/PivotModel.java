/*
 * Carries one pivot table between the server and the pivot control. meta lists the columns as
 * ColsField entries, and data holds one Map per row. fields and config hold the scheme's saved
 * layout and settings as fastjson objects. None of the constructors set fields or config, so both
 * stay null until their setters are called. The class only stores references and checks nothing
 * about how meta and data relate.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 透视表模型：方案 id、列（meta）、行（data），以及方案保存的字段布局（fields）和配置（config）。
 * 发给透视表控件、并由它在保存时送回。
 */
public class PivotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<ColsField> meta;
    /**
     * Raw Map rows. The class does not check their keys against the column numbers in meta.
     */
    private List<Map> data;
    private JSONObject fields;
    private JSONObject config;

    public PivotModel() {
    }

    /**
     * Leaves id, fields and config null.
     */
    public PivotModel(List<ColsField> meta, List<Map> data) {
        this.meta = meta;
        this.data = data;
    }

    /**
     * Same as the two-argument constructor but also sets id. fields and config still stay null.
     */
    public PivotModel(String id, List<ColsField> meta, List<Map> data) {
        this.id = id;
        this.meta = meta;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ColsField> getMeta() {
        return meta;
    }

    public void setMeta(List<ColsField> meta) {
        this.meta = meta;
    }

    public List<Map> getData() {
        return data;
    }

    public void setData(List<Map> data) {
        this.data = data;
    }

    public JSONObject getFields() {
        return fields;
    }

    public void setFields(JSONObject fields) {
        this.fields = fields;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }
}
