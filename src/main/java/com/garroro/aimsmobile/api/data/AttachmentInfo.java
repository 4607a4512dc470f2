/*
 * Plain holder of an attachment's file name, ids and creation details.
 */
package com.garroro.aimsmobile.api.data;

import java.util.Date;

public class AttachmentInfo
{
	public String fileName;
	public int attachmentid;
	public int attachtypeid;
	public int CreationUserid;
	public int CreationTerminalid;
	public Date CreationDate;
}
