package kd.epm.far.formplugin.faranalysis.ai.test.charts;

/**
 * 侧边栏的环境，出现的位置
 *
 */
public enum SIDEENV {
    /**
     * playground环境，是智能体开发平台出现的页面
     */
    PLAYGROUND,
    /**
     * 主页面的浮窗，应用主要用途
     */
    MAIN,
    /**
     * BOS环境（其它环境，如bcm，bds等，帮助开发者了解基础信息用）
     */
    BOS
}
