/*
 * Holds one entry of a query configuration's dimList. The entry is either a dimension or a
 * variable, told apart by the isDim text, and carries its value type, the dimension it belongs to,
 * a default, and the selected member or members. Every field is a plain get/set pair with no
 * default, so any of them, including both lists, may be null. Member choices nest as MemberData
 * and enum items nest as Enums.
 */
package kd.epm.far.business.far.model;

import java.util.List;

/**
 * 查询配置中的一个参数：维度或变量（queryConfig.dimList 的一项）
 */
public class ParamData {

    private String id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * A String flag, not a boolean; nothing here checks which values it holds.
     */
    private String isDim;
    private String vartype;
    /**
     * Numeric value type; its codes match VariableTypeEnum.getCode, for example 4 for a dimension
     * and 5 for an enum.
     */
    private Integer valuetype;
    /**
     * Dimension id kept as text, unlike the Long dimId on DimDefaultValueVo.
     */
    private String dimid;
    private String dimentity;
    private String entityName;
    private String defaultvalue;
    private String membernum;
    private String membername;
    /**
     * Single member choice; members holds a list of choices. Neither is created by default.
     */
    private MemberData member;
    private List<MemberData> members;
    /**
     * Items of an enum-type parameter, the case where valuetype holds the ENUM code.
     */
    private List<Enums> enums;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getIsDim() {
        return isDim;
    }

    public void setIsDim(String isDim) {
        this.isDim = isDim;
    }

    public String getVartype() {
        return vartype;
    }

    public void setVartype(String vartype) {
        this.vartype = vartype;
    }

    public Integer getValuetype() {
        return valuetype;
    }

    public void setValuetype(Integer valuetype) {
        this.valuetype = valuetype;
    }

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String dimid) {
        this.dimid = dimid;
    }

    public String getDimentity() {
        return dimentity;
    }

    public void setDimentity(String dimentity) {
        this.dimentity = dimentity;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getMembernum() {
        return membernum;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public String getMembername() {
        return membername;
    }

    public void setMembername(String membername) {
        this.membername = membername;
    }

    public MemberData getMember() {
        return member;
    }

    public void setMember(MemberData member) {
        this.member = member;
    }

    public List<MemberData> getMembers() {
        return members;
    }

    public void setMembers(List<MemberData> members) {
        this.members = members;
    }

    public List<Enums> getEnums() {
        return enums;
    }

    public void setEnums(List<Enums> enums) {
        this.enums = enums;
    }
}
