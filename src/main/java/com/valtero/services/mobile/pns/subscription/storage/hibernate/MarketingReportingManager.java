package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.CampaignDetails;

import java.util.Date;
import java.util.List;

/**
 * Entity manager for {@link CampaignDetails}.
 * 
 *
 */
public interface MarketingReportingManager {

    /**
     * Creates a new marketing campaign, if one does not exist for the given campaign id and creation date, 
     * otherwise the campaign id is returned.
     * @param campaignDetails {@link CampaignDetails} campaign
     * @return the campaign id
     */
    long createCampaignIfNeeded(CampaignDetails campaignDetails);

    /**
     * Updates the status of the given campaign.
     * @param campaignDetails {@link CampaignDetails} campaign
     * @return {@code true} if campaign was updated, {@code false} otherwise
     */
    boolean updateCampaignStatus(CampaignDetails campaignDetails);

    /**
     * Returns the campaigns with {@link ProcessingStatus#PROCESSING} status created on the given date.
     * 
     * @param date processing date
     * @return List of {@link CampaignDetails} or empty list if none were found
     */
    List<CampaignDetails> getProcessingCampaignsByDate(Date date);

    /**
     * Returns the current campaign status.
     * 
     * @param campaignId id of campaign to retrieve
     * @return {@link com.valtero.services.mobile.pns.subscription.api.ProcessingStatus}
     */
    com.valtero.services.mobile.pns.subscription.api.ProcessingStatus getStatus(long campaignId);

    /**
     * Add those accounts to the given campaign.
     * 
     * @param campaignId marketing campaign id
     * @param accounts list of account ids to add
     * @return {@code true} if accounts were added successfully, {@code false} otherwise
     */
    boolean addAccountsToCampaign(long campaignId, List<Long> accounts);

    /**
     * Retrieves the accounts associated with the given campaign.
     * 
     * @param campaignId campaign id
     * @return list of account ids that have been previously associated with the given campaign
     */
    List<Long> retrieveAccountsByCampaignId(long campaignId);

    /**
     * Retrieves the accounts that turned off marketing notifications within the given campaign.
     * 
     * @param campaignId campaign id
     * @return list of account ids that have turned off marketing notifications
     */
    List<Long> retrieveAccountsThatTurnedOffMktNotifications(long campaignId);
}
