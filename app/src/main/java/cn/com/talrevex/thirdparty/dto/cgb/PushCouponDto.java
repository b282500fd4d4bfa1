/*
 * Describes one coupon in plain typed fields: an item id, texts, an end date, stock, two per-user
 * limits, two image references and a category string, each with a get/set pair and no checks.
 */
package cn.com.talrevex.thirdparty.dto.cgb;

import java.io.Serializable;
import java.util.Date;

/**
 * 广发银行上架推送的一张优惠券
 */
public class PushCouponDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long appItemId;
    private String name;
    private String description;
    /** 有效期截止时间 */
    private Date validEndDateList;
    /**
     * stock is a Long and both limits are Integer, so each may be null; nothing here rejects
     * negative values.
     */
    private Long stock;
    private Integer limitCountForever;
    private Integer limitCountEveryday;
    /**
     * Both image fields are plain strings; nothing here checks their format.
     */
    private String smallImage;
    private String image;
    /**
     * Same name and type as SvcInfo.activeCate; nothing in either class copies one to the other.
     */
    private String activeCate;

    public Long getAppItemId() {
        return appItemId;
    }

    public void setAppItemId(Long appItemId) {
        this.appItemId = appItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getValidEndDateList() {
        return validEndDateList;
    }

    public void setValidEndDateList(Date validEndDateList) {
        // Keeps the caller's Date object, not a copy, so changing that object later changes the
        // value held here.
        this.validEndDateList = validEndDateList;
    }

    public Long getStock() {
        return stock;
    }

    public void setStock(Long stock) {
        this.stock = stock;
    }

    public Integer getLimitCountForever() {
        return limitCountForever;
    }

    public void setLimitCountForever(Integer limitCountForever) {
        this.limitCountForever = limitCountForever;
    }

    public Integer getLimitCountEveryday() {
        return limitCountEveryday;
    }

    public void setLimitCountEveryday(Integer limitCountEveryday) {
        this.limitCountEveryday = limitCountEveryday;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getActiveCate() {
        return activeCate;
    }

    public void setActiveCate(String activeCate) {
        this.activeCate = activeCate;
    }
}
