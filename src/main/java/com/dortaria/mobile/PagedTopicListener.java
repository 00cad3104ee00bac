package com.dortaria.mobile;

import java.util.Vector;

/**
 * Receives the pages of a paged topic opened through a PagedTopicHandler.
 */
public interface PagedTopicListener
{
	/**
	 * A page has arrived.
	 * @param handler the handler of the paged topic
	 * @param lines the lines of the page: Strings for a string topic, Records for a record topic
	 * @param pageNumber the number of this page, from 1
	 * @param lastPage the number of the last page, 0 when the topic has no lines
	 * @param totalLines the number of lines in the whole topic
	 */
	public void page(PagedTopicHandler handler, Vector lines, int pageNumber, int lastPage, int totalLines);
}
