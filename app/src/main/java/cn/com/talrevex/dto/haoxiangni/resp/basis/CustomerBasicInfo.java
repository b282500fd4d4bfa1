/*
 * Carries one customer's profile as a mutable bean with a getter and setter for each field:
 * location, identity and contact details, shop and guide links, membership state and free-form
 * extras. No setter validates or converts, so each value is kept exactly as given, and reference
 * fields stay null until set.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis;

import java.util.Date;
import java.util.List;

public class CustomerBasicInfo {


    /**
     * Province, city and district are three separate strings; nothing here joins them with address
     * or checks that they agree.
     */
    private String province;

    private String city;

    private String district;

    /**
     * 用户id
     */
    private Long customerId;

    private String customerName;

    private String customerHeadImage;

    /**
     * 邮箱
     */
    private String email;

    /**
     * Primitive int, so a grade that was never set reads 0, and 0 cannot be told apart from a
     * missing grade.
     */
    private int grade;

    private String mobile;

    private String qq;

    /**
     * 昵称
     */
    private String nick;

    /**
     * 平台
     */
    private Integer platform;

    /**
     * 来源
     */
    private Integer customerFrom;

    /**
     * 性别
     */
    private int sex;

    private String outAlias;

    /**
     * Shop ids are Long here and in shopId and sgRecruitShopId, while outShopId and
     * sgOutExclusiveShopId hold their ids as strings.
     */
    private Long sgExclusiveShopId;

    /**
     * Primitive int, unlike sgRecruitGuideId, which is Integer: an unset guide id here reads 0,
     * while an unset recruit guide id reads null.
     */
    private int sgGuideId;

    private Long shopId;

    private Long sgRecruitShopId;

    private Integer sgRecruitGuideId;

    private String buyerAlipayNo;

    /**
     * Kept apart from mobile and svMobile; no code here copies one into another or picks between
     * them.
     */
    private String telPhone;

    private String memberCard;

    /**
     * 是否激活
     */
    private Integer isActivate;

    /**
     * Kept as a raw string with no parsing here, while activateTime below is a Date.
     */
    private String birthday;

    private String customerRemark;

    private String address;

    private String wechatUnionid;

    private String wechatNo;

    private String svMobile;

    /**
     * Stored as a string; this class never parses it or reads its keys.
     */
    private String extJson;

    /**
     * The getter returns this same list, not a copy, and the list stays null until set.
     */
    private List<NickInfo> nickInfoList;

    /**
     * java.util.Date is mutable and the getter hands out the stored instance, so changing that
     * instance changes this bean.
     */
    private Date activateTime;

    private String outShopId;

    private String sgOutExclusiveShopId;

    /**
     * Every accessor below is a direct field read or write with no null checks or defaults.
     */
    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerHeadImage() {
        return customerHeadImage;
    }

    public void setCustomerHeadImage(String customerHeadImage) {
        this.customerHeadImage = customerHeadImage;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public Integer getCustomerFrom() {
        return customerFrom;
    }

    public void setCustomerFrom(Integer customerFrom) {
        this.customerFrom = customerFrom;
    }

    /**
     * Returns 0 for an unset sex, because the field is a primitive int.
     */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getOutAlias() {
        return outAlias;
    }

    public void setOutAlias(String outAlias) {
        this.outAlias = outAlias;
    }

    public Long getSgExclusiveShopId() {
        return sgExclusiveShopId;
    }

    public void setSgExclusiveShopId(Long sgExclusiveShopId) {
        this.sgExclusiveShopId = sgExclusiveShopId;
    }

    public int getSgGuideId() {
        return sgGuideId;
    }

    /**
     * Takes an int, so null cannot be passed here.
     */
    public void setSgGuideId(int sgGuideId) {
        this.sgGuideId = sgGuideId;
    }

    public Long getShopId() {
        return shopId;
    }

    public void setShopId(Long shopId) {
        this.shopId = shopId;
    }

    public Long getSgRecruitShopId() {
        return sgRecruitShopId;
    }

    public void setSgRecruitShopId(Long sgRecruitShopId) {
        this.sgRecruitShopId = sgRecruitShopId;
    }

    public Integer getSgRecruitGuideId() {
        return sgRecruitGuideId;
    }

    public void setSgRecruitGuideId(Integer sgRecruitGuideId) {
        this.sgRecruitGuideId = sgRecruitGuideId;
    }

    public String getBuyerAlipayNo() {
        return buyerAlipayNo;
    }

    public void setBuyerAlipayNo(String buyerAlipayNo) {
        this.buyerAlipayNo = buyerAlipayNo;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public String getMemberCard() {
        return memberCard;
    }

    public void setMemberCard(String memberCard) {
        this.memberCard = memberCard;
    }

    /**
     * Returns a nullable Integer, so callers must handle null before comparing or unboxing.
     */
    public Integer getIsActivate() {
        return isActivate;
    }

    public void setIsActivate(Integer isActivate) {
        this.isActivate = isActivate;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCustomerRemark() {
        return customerRemark;
    }

    public void setCustomerRemark(String customerRemark) {
        this.customerRemark = customerRemark;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWechatUnionid() {
        return wechatUnionid;
    }

    public void setWechatUnionid(String wechatUnionid) {
        this.wechatUnionid = wechatUnionid;
    }

    public String getWechatNo() {
        return wechatNo;
    }

    public void setWechatNo(String wechatNo) {
        this.wechatNo = wechatNo;
    }

    public String getSvMobile() {
        return svMobile;
    }

    public void setSvMobile(String svMobile) {
        this.svMobile = svMobile;
    }

    public String getExtJson() {
        return extJson;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }

    public List<NickInfo> getNickInfoList() {
        return nickInfoList;
    }

    /**
     * Stores the given list reference as is; passing null clears the list.
     */
    public void setNickInfoList(List<NickInfo> nickInfoList) {
        this.nickInfoList = nickInfoList;
    }

    public Date getActivateTime() {
        return activateTime;
    }

    public void setActivateTime(Date activateTime) {
        this.activateTime = activateTime;
    }

    public String getOutShopId() {
        return outShopId;
    }

    public void setOutShopId(String outShopId) {
        this.outShopId = outShopId;
    }

    public String getSgOutExclusiveShopId() {
        return sgOutExclusiveShopId;
    }

    /**
     * Sets only the string id; the separate Long sgExclusiveShopId is left unchanged.
     */
    public void setSgOutExclusiveShopId(String sgOutExclusiveShopId) {
        this.sgOutExclusiveShopId = sgOutExclusiveShopId;
    }
}
