/*
 * Plain number-and-name pair for one item of an enum-type variable. Both fields start null and
 * nothing is checked.
 */
package kd.epm.far.business.far.model;

/**
 * 枚举变量的一个枚举项
 */
public class Enums {

    private String number;
    private String name;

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
