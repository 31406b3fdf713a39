/*
 * Message passed between pages: sender, receiver, operation name and a list of arguments, plus
 * flags choosing how the receiver handles it. The set of pages that handled it travels with the
 * message, and addCompletedReceiver returns false for a page already in that set.
 */
package kd.epm.far.formplugin.common.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 页面间的消息：发送表单、接收表单（空为除发送者外的全部）、操作与参数。
 * module 为组件事件（参数依次为控件、父控件、事件参数），reFlect 为按操作名反射调用接收插件的方法，
 * 都不是时由接收插件的 dealMsg 处理。已处理过的接收页面记在 completedReceivers 中，不重复处理。
 */
public class CommandParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sender;
    private final String receiver;
    private final String operation;
    private final List<Object> param;
    private boolean module;
    private boolean reFlect;
    /**
     * Part of the serialized state, so the record of handled pages stays with the message wherever
     * it is sent.
     */
    private final Set<String> completedReceivers = new HashSet<>();

    public CommandParam(String sender, String receiver, String operation, Object... params) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        // Copied into an ArrayList so the list from getParam can grow; every argument must be
        // Serializable for the message to serialize.
        this.param = new ArrayList<>(Arrays.asList(params));
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public boolean isModule() {
        return module;
    }

    public void setModule(boolean module) {
        this.module = module;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    /**
     * @return 该页面尚未处理过此消息时为 true
     */
    public boolean addCompletedReceiver(String pageId) {
        return completedReceivers.add(pageId);
    }
}
