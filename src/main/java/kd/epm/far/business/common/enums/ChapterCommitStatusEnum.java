/*
 * Maps a chapter's commit state to the string code stored for it: "0" not committed, "1"
 * committed.
 */
package kd.epm.far.business.common.enums;

/**
 * 章节提交状态（fidm_chapter.commitstatus）
 */
public enum ChapterCommitStatusEnum {
    UNCOMMIT("0"),
    COMMIT("1");

    private final String type;

    ChapterCommitStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
