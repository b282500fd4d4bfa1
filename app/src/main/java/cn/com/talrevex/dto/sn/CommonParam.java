/*
 * Holds the fields shared by the points request payloads: merchant id, encrypted customer id,
 * transaction date, transaction time and transfer. The two subclasses inherit these fields and
 * their constraints. The annotations only take effect when a Bean Validation validator checks the
 * object. Setting a field does not check it.
 */
package cn.com.talrevex.dto.sn;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

public class CommonParam extends PayLoadParam{
	@NotBlank
	@Length(max = 32, message = "merchantId 最大32位")
	private String merchantId;

	@NotBlank
	@Length(max = 32, message = "encryCustId 最大32位")
	private String encryCustId;

	/**
	 * Only the length is checked, not the format. For example, "abc" passes as a tranDate, and a
	 * 9-character value fails.
	 */
	@NotBlank
	@Length(max = 8, message = "tranDate 最大8位")
	private String tranDate;

	@NotBlank
	@Length(max = 6, message = "tranTime 最大6位")
	private String tranTime;

	@NotBlank
	@Length(max = 100, message = "transfer 最大100位")
	private String transfer;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getEncryCustId() {
		return encryCustId;
	}

	public void setEncryCustId(String encryCustId) {
		this.encryCustId = encryCustId;
	}

	public String getTranDate() {
		return tranDate;
	}

	public void setTranDate(String tranDate) {
		this.tranDate = tranDate;
	}

	public String getTranTime() {
		return tranTime;
	}

	public void setTranTime(String tranTime) {
		this.tranTime = tranTime;
	}

	public String getTransfer() {
		return transfer;
	}

	public void setTransfer(String transfer) {
		this.transfer = transfer;
	}
	
	
}
