/*
 * Holds the six message values in plain fields with no checks; the receiver list is kept as
 * passed, not copied.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/** Stand-in for the Cosmic platform's message-center message: type, title, content, tag, receivers and channels. */
public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private String tag;
    private List<Long> userIds;
    private String notifyType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
