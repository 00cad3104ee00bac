package com.valtero.services.mobile.pns.subscription.api;

import java.util.Date;
import java.util.List;

/**
 * An interface to handle the persistence layer operations for a reporting layer for marketing notification use cases.
 */
public interface MarketingReportingRepository {

    /**
     * Get the processing campaigns for a date.
     *
     * @param pDate the date that we want to pull processing campaigns for.
     * @return <code>List</code> of <code>CampaignDetails</code> for a date.
     */
    List<CampaignDetails> getProcessingCampaignsByDate(Date pDate);

    /**
     * Allows to check the existence of a campaign, if a campaign already exists for the <code>CampaignDetails</code>
     * then it will be returned and a new record will not be created. However if one does not exist then a new one
     * will be created.
     *
     * @param campaign the campaign that we want to check
     * @return the campaign id that is associated with the campaign (either new or existing)
     * @throws SubscriptionException if there is a problem with the underlying persistence operation.
     */
    long ensureCampaignExists(CampaignDetails campaign) throws SubscriptionException;

    /**
     * Update the status of an existing campaign.
     *
     * @param pCampaign the campaign to update.
     * @return <code>boolean</code> returns <code>true</code> if update was successful, else <code>false</code>.
     */
    boolean updateCampaignStatus(CampaignDetails pCampaign);

    /**
     * Get a set of account ids for a campaign.
     *
     * @param pCampaignId the campaign that we want to fetch account ids for.
     * @return <code>List</code> of <code>Long</code> that represents a set of account ids.
     */
    List<Long> retrieveAccountsByCampaignId(long pCampaignId);

    /**
     * Get a set of account ids for a campaign that have turned off marketing notifications.
     *
     * @param pCampaignId the campaign that we want to fetch account ids for.
     * @return <code>List</code> of <code>Long</code> that represents a set of account ids.
     */
    List<Long> retrieveAccountsThatTurnedOffMktNotifications(long pCampaignId);

    /**
     * Allows to add a set of accounts to a campaign.
     *
     * @param pCampaignId the id of the campaign.
     * @param pAccountIds the list of account ids assigned to the campaign.
     * @return <code>boolean</code> returns <code>true</code> if the action was performed successfully else
     *         <code>false</code> is returned.
     */
    boolean addAccountsToCampaign(long pCampaignId, List<Long> pAccountIds);

    /**
     * Get the <code>ProcessingStatus</code> for a campaign by id.
     *
     * @param pCampaignId the id of the campaign.
     * @return <code>ProcessingStatus</code> of the campaign
     */
    ProcessingStatus getStatus(long pCampaignId);
}
