/*
 * Payload for a points exchange. It adds an activity number and a business number to the inherited
 * fields of CommonParam. Bean Validation also checks the constraints on the superclass fields when
 * it validates this object.
 */
package cn.com.talrevex.dto.sn;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

public class CreditsExchangeParam extends CommonParam {
	@NotBlank
	@Length(max = 32, message = "activityNo 最大32位")
	private String activityNo;

	/**
	 * The limit here is 30, not the 32 used for the other ids. A 31-character businessNo fails
	 * validation.
	 */
	@NotBlank
	@Length(max = 30, message = "businessNo 最大30位")
	private String businessNo;

	public String getBusinessNo() {
		return businessNo;
	}

	public void setBusinessNo(final String businessNo) {
		this.businessNo = businessNo;
	}

	public String getActivityNo() {
		return activityNo;
	}

	public void setActivityNo(String activityNo) {
		this.activityNo = activityNo;
	}
	
}
