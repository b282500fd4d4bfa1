package cn.com.talrevex.domain;

/**
 * Marks one message as taken: bizId and type together are unique, so a second insert of the same pair
 * fails and the message is not handled twice.
 */
public class MessageUniqueCheckDO {

    private Long id;

    private String bizId;

    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
