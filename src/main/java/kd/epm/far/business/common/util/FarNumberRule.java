/*
 * Validates chapter codes and Word-file names; each check returns a failed ResultInfo with a
 * localized message for the first rule broken, or a successful one.
 */
package kd.epm.far.business.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编码规则校验
 */
public class FarNumberRule {

    /**
     * Used with matches(), so the whole code must consist of these characters; the star also
     * accepts an empty string, but empty input returns before the pattern is reached.
     */
    private static final Pattern CHAPTER_NUMBER = Pattern.compile("[A-Za-z0-9_.\\-]*");

    /**
     * 编码只能由字母、数字、"_"、"-"、"." 组成，最长 50 个字符；空编码不在这里校验
     */
    public static ResultInfo checkChapterNumber(String number) {
        if (number == null || number.isEmpty()) {
            return ResultInfo.success();
        }
        // Length is tested before characters, so an over-long code that also has bad characters
        // reports only the length message.
        if (number.length() > 50) {
            return ResultInfo.fail(ResManager.loadKDString("编码长度不能超过50个字符。", "FarNumberRule_0", "epm-far-business"));
        }
        if (!CHAPTER_NUMBER.matcher(number).matches()) {
            return ResultInfo.fail(ResManager.loadKDString("编码只能由字母、数字、下划线、中划线和点组成。", "FarNumberRule_1", "epm-far-business"));
        }
        return ResultInfo.success();
    }

    /**
     * 名称要能用作 Word 文件名：不含 \ / : * ? " < > |，最长 100 个字符
     */
    public static ResultInfo checkWordName(String name) {
        // name must not be null; at exactly 100 characters the name still passes this test.
        if (name.length() > 100) {
            return ResultInfo.fail(ResManager.loadKDString("名称长度不能超过100个字符。", "FarNumberRule_2", "epm-far-business"));
        }
        // Example: "a/b" or "x?" fails here, while dots and spaces are allowed.
        if (name.matches(".*[\\\\/:*?\"<>|].*")) {
            return ResultInfo.fail(ResManager.loadKDString("名称不能包含\\/:*?\"<>|等字符。", "FarNumberRule_3", "epm-far-business"));
        }
        return ResultInfo.success();
    }
}
