/*
 * Renames one dataset column, pairing its number with a new multi-language name.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集管理中列的重命名：列编码及新名称
 */
public class DatasetRenameVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private LocaleString name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * Kept out of fastjson output so the derived text is not saved as an extra nameStr key; it
     * returns the locale value of name, or null when no name is set.
     */
    @JSONField(serialize = false)
    public String getNameStr() {
        return name == null ? null : name.getLocaleValue();
    }
}
