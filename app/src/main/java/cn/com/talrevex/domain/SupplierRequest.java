package cn.com.talrevex.domain;

import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;

import java.util.Map;

/**
 * A virtual goods order on its way to a supplier. The partner APIs rewrite httpUrl and fill authParams
 * with the parameters they send; saveReconciliationRecord asks for a reconciliation record of the call.
 */
public class SupplierRequest extends SupplierRequestDto {
    private static final long serialVersionUID = 1L;

    private Map<String, String> authParams;

    private boolean saveReconciliationRecord;

    public Map<String, String> getAuthParams() {
        return authParams;
    }

    public void setAuthParams(Map<String, String> authParams) {
        this.authParams = authParams;
    }

    public boolean isSaveReconciliationRecord() {
        return saveReconciliationRecord;
    }

    public void setSaveReconciliationRecord(boolean saveReconciliationRecord) {
        this.saveReconciliationRecord = saveReconciliationRecord;
    }
}
