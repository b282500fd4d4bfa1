/*
 * Rollback status of a record. Each constant carries an integer code and a description.
 */
package cn.com.talrevex.enums.livat;

public enum LivatRollbackRecordStatusEnum {
	NEED_NOT_ROLLBACK(0, "不需要回滚"),
	NEED_ROLLBACK(1, "需要回滚"),
    ALREADY_ROLLBACK(2, "已回滚"),
	ROLLBACK_FAIL(3, "回滚失败");
    /**
     * The codes 0 to 3 follow the declaration order, so each one equals ordinal(). Reordering or
     * inserting constants would break that match but would not change getCode().
     */
    private Integer code;
    private String desc;
    LivatRollbackRecordStatusEnum(Integer code, String desc){
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {return code;}

    public String getDesc() { return desc;}
}
