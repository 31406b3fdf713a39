/*
 * Plain holder for a selected member's id, number and name, all kept as strings with no checks or
 * defaults. ParamData holds it either singly in member or as a list in members.
 */
package kd.epm.far.business.far.model;

/**
 * 分析参数选中的维度成员
 */
public class MemberData {

    private String id;
    private String number;
    private String name;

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
}
