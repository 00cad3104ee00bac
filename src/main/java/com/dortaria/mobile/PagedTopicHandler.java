package com.dortaria.mobile;

import com.dortaria.mobile.enums.PageOption;

/**
 * Paged topic access object
 *
 */
public interface PagedTopicHandler
{
	/**
	 * Open a paged topic
	 * @param pageSize Number of records in a page
	 * @param maxPages Keep at most this many pages.
	 * @throws APIException upon any network error
	 */
	void open(int pageSize, int maxPages) throws APIException;

	/**
	 * Close the paged topic.
	 * @throws APIException upon any network error
	 */
	void close() throws APIException;

	/**
	 * Check the page at the given index. If the page is missing, it will be fetched from the server.
	 * @param pageNumber Number of the required page
	 */
	void page(int pageNumber) throws APIException;

	/**
	 * Check the specific page (first/last/next/prev). If the page is missing, it will be fetched from the server.
	 * @param option The page to get
	 */
	void page(PageOption option) throws APIException;

	/**
	 * Get the associated DiffusionClientImpl object
	 * @return The DiffusionClientImpl that this topic is opened on
	 */
	DiffusionClientImpl getConnection();
}
