// Stand-in for the credits SDK's AddCreditsParams (an outside library of the maker): the parameters of an
// add-credits request to a developer's server. It arrives inside the add message as JSON
// (CreditsMessageDto.getAddCreditsParams()); callers read type, orderNum, subOrderNum, credits and description.
package cn.com.talrevex.credits.sdk;

public class AddCreditsParams {

    private Long credits;
    private String type;
    private String orderNum;
    private String subOrderNum;
    private String description;

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getSubOrderNum() {
        return subOrderNum;
    }

    public void setSubOrderNum(String subOrderNum) {
        this.subOrderNum = subOrderNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
