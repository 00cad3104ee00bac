/*
 * Maps a scheduled marketing push to TBL_PUSH_MKT_CAMPAIGNS, holding a campaign code, the date to
 * push and a processing status, keyed by a nullable Long id from a sequence. Equality depends on
 * whether this instance has an id. With one, only ids are compared; without one, code, status and
 * push date are compared, and hashCode follows the same split.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@Entity
@Table ( name = "TBL_PUSH_MKT_CAMPAIGNS")
public class MarketingCampaign implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long campaignId;
	private String campaignCode;
	private Date pushDate;
	private ProcessingStatus status;
	
	// allocationSize 4 lets the provider take 4 ids for each call to SEQ_CAMPAIGN_ID. The id stays
	// null until persist, and equals and hashCode rely on that null to choose their mode.
	@Id
	@Column(name = "CAMPAIGN_ID", scale = 0, precision = 27, nullable = false)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator="campaign-details-sequence")
	@SequenceGenerator(name = "campaign-details-sequence", sequenceName = "SEQ_CAMPAIGN_ID", allocationSize=4)
	public Long getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(final Long campaignId) {
		this.campaignId = campaignId;
	}
	
	@Column(name = "CAMPAIGN_CODE", length = 50, nullable = false)
	public String getCampaignCode() {
		return campaignCode;
	}
	public void setCampaignCode(final String campaignCode) {
		this.campaignCode = campaignCode;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PUSH_DATE", nullable = false)
	public Date getPushDate() {
		return pushDate;
	}
	public void setPushDate(final Date pushDate) {
		this.pushDate = pushDate;
	}
	
	// The status is stored as an ordinal, so reordering the ProcessingStatus constants changes
	// what existing rows decode to.
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "STATUS", nullable = false)
	public ProcessingStatus getStatus() { // NOSONAR
		return status;
	}
	public void setStatus(final ProcessingStatus status) {
		this.status = status;
	}
	
	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}
		if (!(that instanceof MarketingCampaign)) {
			return false;
		}
		MarketingCampaign campaign = (MarketingCampaign) that;
		// Once this campaign has an id, another campaign with the same id is equal even if code,
		// date or status differ, and a campaign with a null id never equals it.
		if (campaignId != null) {
			return campaignId.equals(campaign.campaignId);
		}
		// StringUtils.equals and ObjectUtils.equals treat two nulls as equal, so two unsaved
		// campaigns whose fields are all null compare equal.
		return StringUtils.equals(campaignCode, campaign.campaignCode)
			&& ObjectUtils.equals(status, campaign.status)
			&& ObjectUtils.equals(pushDate, campaign.pushDate);
	}

	@Override
	public int hashCode() {
		int result;
		// campaignId is unboxed for the shift. An id of 7 gives 7, and a null id starts the field
		// hash at 0.
		result =  campaignId != null ? (int) (campaignId ^ (campaignId >>> 32)) : 0; // NOSONAR
		// Once an id is assigned, equals compares the id alone, and so does the hash.
		if (campaignId != null) {
			return result;
		}
		result = 31 * result + (campaignCode != null ? campaignCode.hashCode() : 0); // NOSONAR
		result = 31 * result + (pushDate != null ? pushDate.hashCode() : 0); // NOSONAR
		result = 31 * result + (status != null ? status.hashCode() : 0); // NOSONAR
		return result;
	}
	
	@Override
	public String toString() {
		return "MarketingCampaign{" +
		"campaignId=" + campaignId +
		", campaignCode='" + campaignCode + '\'' +
		", pushDate=" + pushDate +
		", status=" + status +
		'}';
	}

}
