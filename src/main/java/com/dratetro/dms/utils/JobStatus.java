/*
 * A progress record that has setters for every field but only one getter; its values are read
 * through the DMSBase XML form and copies, which access fields directly.
 */
package com.dratetro.dms.utils;

/** How far a job has got. */
public class JobStatus extends DMSBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields that are never set stay 0 or null; null strings are left out of the XML, while the
	 * numbers always appear.
	 */
	public double iPercentDone;
	private long iMillisecondsLeft;
	private int iTotalItems;
	private int iItemsDone;
	private String iStatusName;
	private String iStatusDetail;

	public void setPercentDone(double percentDone) { iPercentDone = percentDone; }
	public void setMillisecondsLeft(long millisecondsLeft) { iMillisecondsLeft = millisecondsLeft; }
	public void setTotalItems(int totalItems) { iTotalItems = totalItems; }
	public void setItemsDone(int itemsDone) { iItemsDone = itemsDone; }
	public void setStatusName(String statusName) { iStatusName = statusName; }
	public String getStatusDetail() { return iStatusDetail; }
	public void setStatusDetail(String statusDetail) { iStatusDetail = statusDetail; }
}
