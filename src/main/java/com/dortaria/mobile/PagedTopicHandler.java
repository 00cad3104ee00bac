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
	 * @param linesPerPage Number of records in a page
	 * @param openPage Number of the page to show first
	 * @throws APIException upon any network error
	 */
	void open(int linesPerPage, int openPage) throws APIException;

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
