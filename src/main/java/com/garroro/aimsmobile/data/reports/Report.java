/*
 * Abstract base for serializable reports: subclasses fill the protected pages list, and getPages
 * returns those pages as a new array.
 */
package com.garroro.aimsmobile.data.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Report implements Serializable {
	private static final long serialVersionUID = -8130339555156697868L;

	protected List<ReportPage> pages;

	public Report() {
		pages = new ArrayList<ReportPage>();
	}

	public ReportPage[] getPages() {
		return pages.toArray(new ReportPage[0]);
	}
}
