package com.dortaria.mobile.internal.paged;

import com.dortaria.mobile.PagedTopicHandler;
import com.dortaria.mobile.PagedTopicListener;
import com.dortaria.mobile.Record;

/**
 * Pages of a record paged topic ("PR"): each line is a Record.
 */
public class PagedTopicHelperRecord extends PagedTopicHelper
{
	public PagedTopicHelperRecord(PagedTopicHandler handler, PagedTopicListener listener) {
		super(handler, listener);
	}

	protected Object toLine(Record record) {
		return record;
	}
}
