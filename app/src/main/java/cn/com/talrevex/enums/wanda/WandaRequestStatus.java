/*
 * Single-constant enum holding the status value 200, which marks a successful request.
 */
package cn.com.talrevex.enums.wanda;

/**
 * 请求状态
 *
 */
public enum WandaRequestStatus {
    OK(200);

    private final int value;

    WandaRequestStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
