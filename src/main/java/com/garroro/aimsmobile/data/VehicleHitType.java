/*
 * Serializable hit type entry pairing a numeric hittypeid with a short code and a description.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;

public class VehicleHitType implements Serializable {

	private static final long serialVersionUID = 4043127464829510641L;
	public int hittypeid;
	public String Code;
	public String Description;

}
