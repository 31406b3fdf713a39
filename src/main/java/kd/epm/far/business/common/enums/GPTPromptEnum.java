/*
 * Holds the two prompt keys, text and module, read through getNumber.
 */
package kd.epm.far.business.common.enums;

/**
 * AI 提示词（参数 FIDM04 的配置项）；编码同时是编辑界面的字段标识与配置 JSON 的键
 */
public enum GPTPromptEnum {
    Text("textprompt"),
    Module("moduleprompt");

    private final String number;

    GPTPromptEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
