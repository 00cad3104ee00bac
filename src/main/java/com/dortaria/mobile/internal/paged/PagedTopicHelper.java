package com.dortaria.mobile.internal.paged;

import com.dortaria.mobile.APIException;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.PagedTopicHandler;
import com.dortaria.mobile.PagedTopicListener;
import com.dortaria.mobile.Record;

import java.util.Vector;

/**
 * Turns the server's page messages into pages for the listener. A page message has the headers
 * page number, last page number and total lines, and one record a line.
 */
public abstract class PagedTopicHelper
{
	private PagedTopicHandler theHandler;
	private PagedTopicListener theListener;

	protected PagedTopicHelper(PagedTopicHandler handler, PagedTopicListener listener) {
		theHandler = handler;
		theListener = listener;
	}

	public void notify(Message message) throws APIException {
		String[] headers = message.getHeaders();
		if (headers.length < 3)
			throw new APIException("Not a page message " + message);
		Record[] records = message.getRecords();
		Vector lines = new Vector(records.length);
		for (int i = 0; i < records.length; i++)
			lines.addElement(toLine(records[i]));
		theListener.page(theHandler, lines, Integer.parseInt(headers[0]), Integer.parseInt(headers[1]),
			Integer.parseInt(headers[2]));
	}

	/**
	 * @return the line the listener gets for one record of a page
	 */
	protected abstract Object toLine(Record record);
}
