/*
 * Serializable holder for one participant's state: the date they first joined, the prizes they
 * won, whether they had an invite, a date string, and three reward status flags. The flags use the
 * NOT_INSERT and HAD_INSERT values declared below; every member is a plain field with a getter and
 * setter, and no checks run.
 */
package cn.com.talrevex.biz.tool.talrevex.dto.momo;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

public class MomoConsumerDto implements Serializable {
    /**
     * Changing this value makes copies serialized with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 6033708660672495536L;
    private LocalDate firstJoinDate;
    /**
     * The list is stored and returned as given, not copied, so edits by a caller show through
     * here.
     */
    private List<MomoPrizeDto> winPrizeList;
    private boolean hadInvite;
    private String everyDateStr;
    /**
     * Each status starts at 0, which equals NOT_INSERT, until a setter runs.
     */
    private int thirdRewardInsertStatus;
    private int secondRewardInsertStatus;
    private int firstRewardInsertStatus;
    
    /**
     * Static, so these values are not written out when the object is serialized.
     */
    public static int NOT_INSERT = 0;
    public static int HAD_INSERT = 1;

    public List<MomoPrizeDto> getWinPrizeList() {
        return winPrizeList;
    }
    public void setWinPrizeList(List<MomoPrizeDto> winPrizeList) {
        this.winPrizeList = winPrizeList;
    }
    public LocalDate getFirstJoinDate() {
        return firstJoinDate;
    }
    public void setFirstJoinDate(LocalDate firstJoinDate) {
        this.firstJoinDate = firstJoinDate;
    }
    public boolean isHadInvite() {
        return hadInvite;
    }
    public void setHadInvite(boolean hadInvite) {
        this.hadInvite = hadInvite;
    }
    public String getEveryDateStr() {
        return everyDateStr;
    }
    public void setEveryDateStr(String everyDateStr) {
        this.everyDateStr = everyDateStr;
    }
    public int getThirdRewardInsertStatus() {
        return thirdRewardInsertStatus;
    }
    public void setThirdRewardInsertStatus(int thirdRewardInsertStatus) {
        this.thirdRewardInsertStatus = thirdRewardInsertStatus;
    }
    public int getSecondRewardInsertStatus() {
        return secondRewardInsertStatus;
    }
    public void setSecondRewardInsertStatus(int secondRewardInsertStatus) {
        this.secondRewardInsertStatus = secondRewardInsertStatus;
    }
    public int getFirstRewardInsertStatus() {
        return firstRewardInsertStatus;
    }
    public void setFirstRewardInsertStatus(int firstRewardInsertStatus) {
        this.firstRewardInsertStatus = firstRewardInsertStatus;
    }
    
}
