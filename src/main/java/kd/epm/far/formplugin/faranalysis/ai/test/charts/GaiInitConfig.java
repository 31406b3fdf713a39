/*
 * Holds settings for the AI sidebar, turned into JSON by toString and by GenerateChartViewPlugin
 * before they reach the sidebar service. The flags are Boolean wrappers, so an unset one stays
 * null, and fastjson by default leaves null fields out of the JSON. startParams starts as an empty
 * map and so serializes as {} until it is replaced.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GaiInitConfig {

    private Boolean lockSide;// 是否固定侧边栏显示
    private Boolean showIcon;// 是否显示浮窗
    private Boolean switchSide;// 侧边栏收缩
    private String selectedProcessId; // 指定执行的流程
    private String chatSessionId; //聊天的holdId
    private SIDEENV slideEnv;//侧边历（浮窗）的环境，包括 主页面浮窗，playground页面
    private Map<String, String> startParams = new HashMap<>(); // 需要解析并加载的提示词变量
    private String startProcessId; // 执行流程请求

    public GaiInitConfig() {
    }

    /**
     * Only this constructor defaults slideEnv, to MAIN when given null; the others leave it null,
     * and lockSide and startProcessId can be set only through setters.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, String selectedProcessId, SIDEENV slideEnv, String chatSessionId) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.selectedProcessId = selectedProcessId;
        this.slideEnv = slideEnv == null ? SIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
    }

    /**
     * Sets switchSide to null, the value the field would hold anyway, leaving every other field at
     * its default.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public SIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    /**
     * Replacing the map with null drops startParams from the serialized JSON, unlike the default
     * empty map.
     */
    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }
}
