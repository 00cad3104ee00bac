package com.valtero.services.mobile.pns.subscription.api;

import java.util.Date;

/**
 * An instance of this class represents a <code>Marketing</code> campaign.
 */
public final class CampaignDetails {

    /**
     * The unique id of the campaign.
     */
    private long campaignId;

    /**
     * The code of the marketing campaign.
     */
    private String campaignCode;

    /**
     * The date that this campaign was sent.
     */
    private Date pushDate;

    /**
     * The status of processing for this campaign.
     */
    private ProcessingStatus status;

    /**
     * Get the unique id of this campaign.
     *
     * @return campaignId.
     */
    public long getCampaignId() {
        return campaignId;
    }

    /**
     * Get the code for this campaign.
     *
     * @return campaign code.
     */
    public String getCampaignCode() {
        return campaignCode;
    }

    /**
     * Allows to set the code of the campaign.
     *
     * @param pCampaignCode the campaigns code.
     */
    public void setCampaignCode(final String pCampaignCode) {
        campaignCode = pCampaignCode;
    }

    /**
     * Get the date that the campaign was run.
     *
     * @return <code>Date</code> when the campaign was run.
     */
    public Date getPushDate() {
        return pushDate;
    }

    /**
     * Allows to set the date when this campaign was run.
     *
     * @param pPushDate the push date.
     */
    public void setPushDate(final Date pPushDate) {
        // The Date instance is stored and returned as is, so changing it later also changes this
        // campaign's equals and hashCode.
        pushDate = pPushDate;
    }

    /**
     * Get the status for this campaign.
     *
     * @return <code>ProcessingStatus</code> the processing status of the campaign.
     */
    public ProcessingStatus getStatus() {
        return status;
    }

    /**
     * Allows to set the status for this campaign.
     *
     * @param pStatus the status
     */
    public void setStatus(final ProcessingStatus pStatus) {
        status = pStatus;
    }

    /**
     * Allows to set the campaign id.
     *
     * @param pCampaignId the campaignId to set
     */
    public void setCampaignId(final long pCampaignId) {
        campaignId = pCampaignId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // The identity check is only a shortcut. The instanceof test also rejects null, and since
        // the class is final it matches only CampaignDetails itself, which keeps equals symmetric.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CampaignDetails)) {
            return false;
        }
        final CampaignDetails other = (CampaignDetails) obj;
        // All four fields take part. Date is compared by its millisecond value. The enum status
        // can be compared with == because each constant exists only once.
        return campaignId == other.campaignId
                && (campaignCode == null ? other.campaignCode == null : campaignCode.equals(other.campaignCode))
                && (pushDate == null ? other.pushDate == null : pushDate.equals(other.pushDate))
                && status == other.status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves. For example, id
        // 0x100000001 XORs 1 into 0x100000000, and the int cast gives 0.
        int result = (int) (campaignId ^ (campaignId >>> 32));
        // Uses the same fields as equals, so equal campaigns hash alike. A null field counts as 0.
        result = 31 * result + (campaignCode != null ? campaignCode.hashCode() : 0);
        result = 31 * result + (pushDate != null ? pushDate.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "CampaignDetails{" +
                "campaignId=" + campaignId +
                ", campaignCode='" + campaignCode + '\'' +
                ", pushDate=" + pushDate +
                ", status=" + status +
                '}';
    }
}
