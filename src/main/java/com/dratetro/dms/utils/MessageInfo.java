/*
 * A message record with sender, recipient, a type code and a text body, written and copied like
 * any DMSBase.
 */
package com.dratetro.dms.utils;

/** A message between users and providers; a cancel-job message carries the job id as its body. */
public class MessageInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	private MessageID iID;
	/**
	 * Set through setType but has no getter, so it is read only through the XML form or a copy.
	 */
	private int iType;
	private String iBody;
	private Recipient iTo;
	private Recipient iFrom;

	public MessageID getID() { return iID; }
	public void setID(MessageID id) { iID = id; }
	public void setType(int type) { iType = type; }
	public String getBody() { return iBody; }
	public void setBody(String body) { iBody = body; }
	public Recipient getTo() { return iTo; }
	public void setTo(Recipient to) { iTo = to; }
	public Recipient getFrom() { return iFrom; }
	public void setFrom(Recipient from) { iFrom = from; }
}
