/*
 * Functional interface; CalculateHelper supplies ModuleCalculate method references as its
 * implementations.
 */
package kd.epm.far.business.far.calculate;

import java.util.Map;

/**
 * 组件数据计算：返回的 "data" 为组件展示的数据
 */
public interface ICalculate {

    Map<String, Object> calculate();
}
