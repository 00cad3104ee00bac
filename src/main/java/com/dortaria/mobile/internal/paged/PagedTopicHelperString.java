package com.dortaria.mobile.internal.paged;

import com.dortaria.mobile.PagedTopicHandler;
import com.dortaria.mobile.PagedTopicListener;
import com.dortaria.mobile.Record;

/**
 * Pages of a string paged topic ("PS"): each line is a String.
 */
public class PagedTopicHelperString extends PagedTopicHelper
{
	public PagedTopicHelperString(PagedTopicHandler handler, PagedTopicListener listener) {
		super(handler, listener);
	}

	protected Object toLine(Record record) {
		return record.getFields()[0];
	}
}
