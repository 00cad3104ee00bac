/*
 * Manages marketing campaigns and the accounts attached to them, using Hibernate for the campaign
 * entity and plain JDBC for the campaign-account link table. Both templates are built in init from
 * the injected data source and session factory, so no method can run before that step. Creating a
 * campaign returns an existing one when the code and push date already match. Status values cross
 * between the API ProcessingStatus and the entity enum by constant name, so both enums must keep
 * the same names. Read methods are marked read-only, and the rest run in the class-level
 * transaction on the named manager.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.CampaignDetails;
import com.valtero.services.mobile.pns.subscription.api.ProcessingStatus;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.MarketingCampaign;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of the MarketingReportingManager.
 * 
 */
@Repository
@Transactional(value = "transactionManagerSubscription")
public class DefaultMarketingReportingManager implements MarketingReportingManager {

	@Autowired
	@Qualifier("dataSourceSubscription")
	private DataSource dataSource;

	// Templates that wrap Hibernate & JDBC
	private HibernateTemplate hibernateTemplate;
	private JdbcTemplate jdbcTemplate;

	@Autowired
	@Qualifier("sessionFactorySubscription")
	private SessionFactory sessionFactory;

	/**
	 * Called after the Spring configuration has been applied to set up the Hibernate and JDBC templates.
	 */
	@PostConstruct
	private void init() {
		// Done here rather than in a constructor because field injection fills sessionFactory and
		// dataSource only after construction.
		this.hibernateTemplate = new HibernateTemplate(sessionFactory);
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public long createCampaignIfNeeded(final CampaignDetails campaignDetails) {
		// The callback's Long result is unboxed to long, so the returned campaign id must not be
		// null.
		return hibernateTemplate.execute(new CreateCampaignCallback(campaignDetails));
	}

	@Override
	public boolean updateCampaignStatus(final CampaignDetails campaignDetails) {
		final long campaignId = campaignDetails.getCampaignId();
		final ProcessingStatus newStatus = campaignDetails.getStatus();
		
		return hibernateTemplate.execute(new UpdateCampaignStatusCallBack(campaignId, newStatus));
	}

	@Override
	@Transactional(readOnly = true)
	public ProcessingStatus getStatus(final long campaignId) {
		// Uses the session bound to the current read-only transaction instead of the template, so
		// it only works inside that transaction.
		final Session currentSession = sessionFactory.getCurrentSession();
		MarketingCampaign marketingCampaign = (MarketingCampaign) currentSession.get(MarketingCampaign.class, campaignId);
		// The campaign must exist: get returns null for an unknown id, and this line dereferences
		// the result.
		return ProcessingStatus.valueOf(marketingCampaign.getStatus().name());
	}

	@Override
	public boolean addAccountsToCampaign(final long campaignId, final List<Long> accountIds) {
		// One insert is executed per account. An empty list inserts nothing, and duplicate ids are
		// inserted as given.
		for (Long accountId : accountIds) {
			jdbcTemplate.update("insert into TBL_PUSH_CAMPAIGN_ACCOUNTS(CAMPAIGN_ID, ACCOUNT_ID) values(?,?)",
					new Object[] { campaignId, accountId });
		}
		// Returns true whenever the loop finishes; a failed insert surfaces as an exception from
		// JdbcTemplate, not as false.
		return true;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Long> retrieveAccountsByCampaignId(final long campaignId) {
		// Returns an empty list when the campaign has no linked accounts.
		return jdbcTemplate.queryForList("select ACCOUNT_ID from TBL_PUSH_CAMPAIGN_ACCOUNTS where CAMPAIGN_ID=?",
				Long.class, new Object[] { campaignId });
	}

	@Override
	@Transactional(readOnly = true)
	public List<Long> retrieveAccountsThatTurnedOffMktNotifications(final long campaignId) {
		// The inner join keeps only accounts that have a marketing row with ACTIVE_YN set to 'N';
		// campaign accounts with no marketing row are left out.
		return jdbcTemplate
				.queryForList(
						"SELECT C.ACCOUNT_ID from TBL_PUSH_CAMPAIGN_ACCOUNTS C, TBL_PUSH_MARKETING M "
								+ "where C.CAMPAIGN_ID=? and C.ACCOUNT_ID=M.ACCOUNT_ID and M.ACTIVE_YN='N'",
						Long.class, new Object[] { campaignId });
	}

	@Override
	@Transactional(readOnly = true)
	public List<CampaignDetails> getProcessingCampaignsByDate(final Date dateAndTime) {
		final List<MarketingCampaign> entities = hibernateTemplate
				.execute(new CampaignRetrievalCallback(dateAndTime));
		
		final List<CampaignDetails> results = new ArrayList<CampaignDetails>(entities.size());
		for (MarketingCampaign c : entities) {
			CampaignDetails details = new CampaignDetails();
			details.setCampaignCode(c.getCampaignCode());
			details.setCampaignId(c.getCampaignId());
			details.setPushDate(c.getPushDate());
			// The entity status is converted by name, for example PROCESSING maps to the API
			// constant PROCESSING.
			details.setStatus(ProcessingStatus.valueOf(c.getStatus().name()));
			results.add(details);
		}
		
		return results;
	}

	/**
	 * Hibernate callback class to retrieve campaigns up to a certain date.
	 */
	private static final class CampaignRetrievalCallback implements HibernateCallback<List<MarketingCampaign>> {

		private final Date upper;

		private CampaignRetrievalCallback(final Date upper) {
			this.upper = upper;
		}

		@Override
		public List<MarketingCampaign> doInHibernate(final Session session) throws HibernateException, SQLException {
			// Selects only campaigns still in PROCESSING whose push date is at or before the bound
			// limit, ordered by campaign code.
			final Query q = session.createQuery("from MarketingCampaign "
					+ "where status=:status and pushDate <= :upperDateLimit order by campaignCode");

			q.setParameter("status",
					com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.ProcessingStatus.PROCESSING);
			// setDate binds the value with a date-only type, so the time of day in upper is not
			// part of the comparison.
			q.setDate("upperDateLimit", upper);

			return q.list();
		}
	}

	/**
	 * Hibernate callback to update a campaign status
	 */
	private static final class UpdateCampaignStatusCallBack implements HibernateCallback<Boolean> {
		private final long campaignId;
		private final ProcessingStatus newStatus;

		private UpdateCampaignStatusCallBack(final long campaignId, final ProcessingStatus newStatus) {
			this.campaignId = campaignId;
			this.newStatus = newStatus;
		}

		@Override
		public Boolean doInHibernate(final Session session) throws HibernateException, SQLException {
			// For an unknown id, get returns null, and the callback reports false without changing
			// anything.
			final MarketingCampaign marketingCampaign = (MarketingCampaign) session.get(MarketingCampaign.class,
					campaignId);
			final Boolean updated;
			
			if (marketingCampaign !=null) {
				marketingCampaign.setStatus(
				com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.ProcessingStatus.valueOf(newStatus.name()));
				// The entity is already attached to this session, so merge just keeps it managed,
				// and the changed status is written at flush.
				session.merge(marketingCampaign);
				updated = Boolean.TRUE;
			} else {
				updated = Boolean.FALSE;
			}
			
			return updated;
		}
	}

	/**
	 * Hibernate callback class to insert a new campaign into the database.
	 */
	private static final class CreateCampaignCallback implements HibernateCallback<Long> {
		private final CampaignDetails details;

		private CreateCampaignCallback(final CampaignDetails details) {
			this.details = details;
		}

		@Override
		public Long doInHibernate(final Session session) throws HibernateException {
			// An existing campaign is looked up by code and push date together. uniqueResult
			// throws if more than one row matches.
			Criteria c = session.createCriteria(MarketingCampaign.class);
			c.add(Restrictions.eq("campaignCode", details.getCampaignCode()));
			c.add(Restrictions.eq("pushDate", details.getPushDate()));

			MarketingCampaign campaign = (MarketingCampaign) c.uniqueResult();

			// Example: two calls with the same code and push date. The first saves a new row and
			// returns its id; the second finds that row and returns the same id, leaving its
			// status unchanged.
			if (campaign == null) {
				campaign = new MarketingCampaign();
				campaign.setCampaignCode(details.getCampaignCode());
				campaign.setPushDate(details.getPushDate());
				campaign.setStatus(
						com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.ProcessingStatus.valueOf(details
								.getStatus().name()));
				
				session.save(campaign);
			} 

			// After save, the entity carries the identifier that Hibernate assigned, so both
			// branches return an id.
			return campaign.getCampaignId();
		}
	}
}
