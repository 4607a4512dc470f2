/*
 * Reads a scanned registration sticker string into a Ticket's vehicle fields and returns the plate
 * number the ticket ends up with. The scan's length picks the layout: up to 12 characters is a
 * bare plate, 13 to 18 is a fixed-position layout starting with the digit 4, and longer scans are
 * an AAMVA-style header followed by a directory of subfiles. Codes read from the scan become ids
 * by filtering the Makes, PlateTypes, BodyTypes, Colors and States data files. The Tow overload
 * converts to a Ticket, runs the same parsing and copies the results back.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RegStickerScan {

	/**
	 * Writes straight into ticket.Vehicle as each piece is parsed. On any exception, the fields
	 * set so far stay, the catch swallows the error, and the current PlateNumber is returned. Such
	 * exceptions include a non-digit where a number is parsed, a substring past the end, or a
	 * failed header check below. A null or empty mode changes nothing.
	 */
	public static String ProcessScan(String mode, Ticket ticket) {
		if (StringUtils.isNullOrEmpty(mode))
			return ticket.Vehicle.PlateNumber;
		
		try {
			// If registration scan is a short scan.
			if (mode.length() <= 12) {
				// Example: a 7-character scan is stored as the plate exactly as given, with no
				// trimming or validation.
				ticket.Vehicle.PlateNumber = mode;
				return ticket.Vehicle.PlateNumber;
			} else if (mode.length() <= 18) {
				// The medium-length format must start with 4.
				if (4 != Integer.parseInt(mode.substring(0, 1)))
					return ticket.Vehicle.PlateNumber;

				// Grab year number from scan.
				ticket.Vehicle.year = Misc.calculateFourDigitYear(Integer
						.parseInt(mode.substring(1, 3)));

				// Grab the make from the mode. Set the make id for ticket.
				final int makeCode = Integer.parseInt(mode.substring(3, 5));
				// Layout here: index 0 is the digit 4, 1–2 a two-digit year, 3–4 a two-digit make
				// code and 11 onward the plate; indexes 5–10 are not read. Example: code 15
				// matches FORD, so the Makes row whose CODE or DESCRIPTION equals FORD, ignoring
				// case, supplies makeid.
				final MakeReference[] makeRef = MakeReference.values();
				
				// Linear search over the enum; the break stops at the first matching code, and
				// makeid keeps its earlier value if no code matches or no Makes row is found.
				for (final MakeReference reference : makeRef) {
					if (reference.getCode() == makeCode) {
						// Select the make.
						final DataFile.DataFileTable makeTbl = DataFiles.Makes.Select(
								new String[] { "MAKEID", "CODE", "DESCRIPTION"},
								new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										// A row matches on either the short code (such as AL/RO)
										// or the full name (such as ALPHA ROMEO).
										return reference
												.getMakeAbbreviation()
												.equalsIgnoreCase(
														(String) row.getField("CODE").getValue())
												|| reference
														.getMake()
														.equalsIgnoreCase(
																(String) row.getField("DESCRIPTION").getValue());
									}
								}, 1);
	
						// Select the make
						if (makeTbl.rows.length > 0) {
							// Only the first row is used; if MAKEID is not an Integer the cast
							// throws and the catch ends parsing before the plate below is set.
							final int makeId = (Integer) makeTbl.rows[0].getField("MAKEID").getValue();
							ticket.Vehicle.makeid = makeId;
						}
						break;
					}
				}

				// Grab the plate number from string.
				ticket.Vehicle.PlateNumber = mode.substring(11);
			} else if (mode.length() >= 18) {
				// Grab the registration information from scan.
				final char compliance_Indicator = mode.charAt(0);
				// Reached only for scans of 19 or more characters, since length 18 is taken by the
				// branch above.
				final char file_type = mode.charAt(1);
				// The file type at index 1 and this version at index 3 are not validated; they are
				// only used to rebuild the expected ZZ subfile text below.
				final char VersionLevel = mode.charAt(3);
				// Characters 4 to 8 must read AAMVA; 9 to 13 are not read.
				final String IINandIACNumber = mode.substring(4, 9);
				final char jurisdiction_Version_Number = mode.charAt(14);
				// A two-digit subfile count at index 15–16 closes the header, so the subfile
				// directory starts at index 17.
				final int Number_of_Subfile_Entries = Integer.parseInt(mode
						.substring(15, 17));

				// Check the registration information.
				if (compliance_Indicator != '@') {
					// These throws never leave the method: the catch at the end absorbs them, so a
					// scan failing a header check leaves the ticket untouched and returns its
					// current plate.
					throw new Exception("Invalid copliance indicator");
				}

				if (!IINandIACNumber.equalsIgnoreCase("AAMVA")) {
					throw new Exception("Invalid file type");
				}

				if (jurisdiction_Version_Number != '0') {
					throw new Exception("Invalid version number");
				}

				// Registration Location that other variables refer to.
				int RegisLocation = 17;

				// Check all of the registration scans subfiles.
				for (int i = 1; i <= Number_of_Subfile_Entries; i++) {
					// Grab the subfile information
					String SubFileType = mode.substring(RegisLocation,
							RegisLocation + 2);
					// Each directory entry is 10 characters: a 2-letter type, a 4-digit offset and
					// a 4-digit length, consumed in turn. Example: the first entry spans 17–26 and
					// the second starts at 27; offset 0040 with length 0030 selects
					// mode.substring(40, 70).
					RegisLocation = RegisLocation + 2;
					String Offset = mode.substring(RegisLocation,
							RegisLocation + 4);
					RegisLocation = RegisLocation + 4;
					String Length = mode.substring(RegisLocation,
							RegisLocation + 4);
					RegisLocation = RegisLocation + 4;
					int Start_Location = Integer.parseInt(Offset);
					int End_Location = Start_Location
							+ Integer.parseInt(Length);
					// Offsets are absolute positions in the whole scan string, not relative to the
					// directory.
					String Barcode_data = mode.substring(Start_Location,
							End_Location);

					// If the subfile is the vehicle subfile grab the
					// following information.
					if (SubFileType.equalsIgnoreCase("VH")) {
						// Each data element is found by its three-letter tag and read as a
						// fixed-width slice right after it: 4 characters for the make code here
						// and 2 for the year below.
						int VAK_Begin = Barcode_data.indexOf("VAK") + 3;
						String MakeCode = Barcode_data.substring(VAK_Begin,
								VAK_Begin + 4).trim();
						// The Makes lookup below keeps rows whose CODE equals this trimmed code,
						// ignoring case, and only its first row sets makeid.
						final String make_code = MakeCode;

						// For Make ID.
						final DataFile.DataFileTable makeTbl = DataFiles.Makes.Select(
								new String[] { "MAKEID", "CODE" },
								new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										return ((String) row.getField("CODE")
												.getValue())
												.equalsIgnoreCase(make_code);
									}
								}, 1);

						if (makeTbl.rows.length > 0) {
							final int makeId = (Integer) makeTbl.rows[0]
									.getField("MAKEID").getValue();
							ticket.Vehicle.makeid = makeId;
						}

						// Grab Year from scan.
						int VAL_Begin = Barcode_data.indexOf("VAL") + 3;
						// The two-digit VAL year goes through Misc.calculateFourDigitYear, while
						// the ZV subfile stores a four-digit year directly.
						String MakeYear = Barcode_data.substring(VAL_Begin,
								VAL_Begin + 2).trim();
						// When several subfiles set the year or makeid, the one later in the
						// directory wins, since each simply overwrites ticket.Vehicle.
						ticket.Vehicle.year = Misc
								.calculateFourDigitYear(Integer
										.parseInt(MakeYear));
					} else if (SubFileType.equalsIgnoreCase("RG")) {
						// Look for the registration expiration date.
						int RAG_Begin = Barcode_data.indexOf("RAG") + 3;
						// RAG holds an 8-character yyyyMMdd date; text that cannot be parsed
						// throws ParseException into the catch, skipping the plate type and plate
						// below.
						ticket.Vehicle.RegExpDate = new SimpleDateFormat(
								"yyyyMMdd", Locale.getDefault())
								.parse(Barcode_data.substring(RAG_Begin,
										RAG_Begin + 8));

						// Find the plate type id and set it.
						int RAL_Begin = Barcode_data.indexOf("RAL") + 3;
						// A 4-character plate type code, mapped to PLATETYPEID through the
						// PlateTypes file.
						final String plate_type_code = Barcode_data.substring(
								RAL_Begin, RAL_Begin + 4).trim();
						DataFile.DataFileTable plate_type = DataFiles.PlateTypes.Select(
								new String[] { "PLATETYPEID", "CODE" },
								new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										return ((String) row.getField("CODE")
												.getValue())
												.equalsIgnoreCase(plate_type_code);
									}
								}, 1);
						if (plate_type.rows.length > 0) {
							final int plate_type_id = (Integer) plate_type.rows[0]
									.getField("PLATETYPEID").getValue();
							ticket.Vehicle.platetypeid = plate_type_id;
						}

						// Find the plate number and set it.
						int RAM_Begin = Barcode_data.indexOf("RAM") + 3;
						// The plate is the 8 characters after RAM with spaces trimmed, replacing
						// whatever plate the ticket held.
						ticket.Vehicle.PlateNumber = Barcode_data.substring(
								RAM_Begin, RAM_Begin + 8).trim();
					} else if (SubFileType.equalsIgnoreCase("ZV")) {
						// Set the vehicles year.
						final int ZVA_Being = Barcode_data.indexOf("ZVA") + 3;
						String vehicle_year = Barcode_data.substring(ZVA_Being,
								ZVA_Being + 4).trim();
						// Unlike VAL, ZVA is 4 characters parsed as the year as-is, with no
						// conversion.
						ticket.Vehicle.year = Integer.parseInt(vehicle_year);

						// Set the vehicles make id.
						int ZVB_Begin = Barcode_data.indexOf("ZVB") + 3;
						final String make_code = Barcode_data.substring(
								ZVB_Begin, ZVB_Begin + 4).trim();
						DataFile.DataFileTable makeTbl = DataFiles.Makes.Select(
								new String[] { "MAKEID", "CODE" },
								new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										return ((String) row.getField("CODE")
												.getValue())
												.equalsIgnoreCase(make_code);
									}
								}, 1);
						if (makeTbl.rows.length > 0) {
							final int makeid = (Integer) makeTbl.rows[0]
									.getField("MAKEID").getValue();
							ticket.Vehicle.makeid = makeid;
						}

						// Set the vehicles body style id.
						int ZVC_Begin = Barcode_data.indexOf("ZVC") + 3;
						// Body type is the 4 characters after ZVC, mapped to BODYTYPEID in the
						// BodyTypes file.
						final String body_type_code = Barcode_data.substring(
								ZVC_Begin, ZVC_Begin + 4).trim();
						DataFile.DataFileTable bodyTypeTbl = DataFiles.BodyTypes
								.Select(new String[] { "BODYTYPEID", "CODE" },
										new DataFile.WhereCriteria() {
											@Override
											public boolean returnRow(
													DataFile.DataFileRow row) {
												return ((String) row.getField(
														"CODE").getValue())
														.equalsIgnoreCase(body_type_code);
											}
										}, 1);
						if (bodyTypeTbl.rows.length > 0) {
							final int bodytypeid = (Integer) bodyTypeTbl.rows[0]
									.getField("BODYTYPEID").getValue();
							ticket.Vehicle.bodytypeid = bodytypeid;
						}

						// Find the vehicles color.
						int ZVE_Begin = Barcode_data.indexOf("ZVE") + 3;
						// The color code is 5 characters wide before trimming, one more than the
						// other codes.
						final String vehicle_color_code_1 = Barcode_data
								.substring(ZVE_Begin, ZVE_Begin + 5).trim();
						DataFile.DataFileTable color_table = DataFiles.Colors.Select(
								new String[] { "COLORID", "CODE" },
								new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										return ((String) row.getField("CODE")
												.getValue())
												.equalsIgnoreCase(vehicle_color_code_1);
									}
								}, 1);

						// Set the vehicle color id.
						if (color_table.rows.length > 0) {
							final int colorid = (Integer) color_table.rows[0]
									.getField("COLORID").getValue();
							ticket.Vehicle.colorid = colorid;
						}
					} else if (SubFileType.equalsIgnoreCase("ZR")) {

					} else if (SubFileType.equalsIgnoreCase("ZZ")) {
						// If the ZZ subfile matches one of the known NY sticker
						// layouts, set the state to NY.
						if (Barcode_data.equalsIgnoreCase("ZZ" + file_type
								+ "ZZZ199706" + VersionLevel)
								|| Barcode_data.equalsIgnoreCase("ZZ"
										+ file_type + "ZZZCRR200004"
										+ VersionLevel)) {
							// The expected text is ZZ, the header's file type, one of two fixed
							// bodies, then the header's version character, compared ignoring case
							// against the whole subfile. On a match, the States row with CODE NY
							// supplies stateid; otherwise stateid is left alone.
							DataFile.DataFileTable nystate = DataFiles.States.Select(
									new String[] { "STATEID", "CODE" },
									new DataFile.WhereCriteria() {
										@Override
										public boolean returnRow(
												DataFile.DataFileRow dfRow) {
											return ((String) dfRow.getField(
													"CODE").getValue())
													.equalsIgnoreCase("NY");
										}
									}, 1);
							// Set the vehicle state id.
							if (nystate.rows.length > 0) {
								final int stateid = (Integer) nystate.rows[0]
										.getField("STATEID").getValue();
								ticket.Vehicle.stateid = stateid;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Reached alike after a normal finish or a swallowed exception.
		return ticket.Vehicle.PlateNumber;
	}
	
	/**
	 * Tow.fromTicket must run after parsing so the updated Ticket fields reach data; the return is
	 * the same plate string the Ticket version produced.
	 */
	public static String ProcessScan(String mode, Tow data) {
		Ticket ticket = Tow.toTicket(data);
		String result = RegStickerScan.ProcessScan(mode, ticket);
		Tow.fromTicket(ticket, data);
		return result;
	}

	/**
	 * The 56 make codes used by the medium-length registration scan.
	 */
	private static enum MakeReference {
		/**
		 * Codes run from 1 to 56 in declaration order; the name and abbreviation are what the
		 * medium-length scan matches against the Makes file's DESCRIPTION and CODE.
		 */
		ACURA("ACURA", 1, "ACURA"),
		ALRO("ALPHA ROMEO", 2, "AL/RO"),
		AMERI("AMERICAN MOTORS", 3, "AMERI"),
		AUDI("AUDI", 4, "AUDI"),
		BMW("BMW", 5, "BMW"),
		BUICK("BUICK", 6, "BUICK"),
		CADIL("CADILLAC", 7, "CADIL"),
		CHECK("CHECKER", 8, "CHECK"),
		CHEVR("CHEVROLET", 9, "CHEVR"),
		CHRYS("CHRYSLER", 10, "CHRYS"),
		DATSU("DATSUN", 11, "DATSU"),
		DODGE("DODGE", 12, "DODGE"),
		FERRA("FERRARI", 13, "FERRA"),
		FIAT("FIAT", 14, "FIAT"),
		FORD("FORD", 15, "FORD"),
		GMC("GENERAL MOTORS CORP", 16, "GMC"),
		HONDA("HONDA", 17, "HONDA"),
		HYUNDAI("HYUNDAI", 18, "HYUND"),
		INTER("INTERNATIONAL", 19, "INTER"),
		ISUZU("ISUZU", 20, "ISUZU"),
		JAGUA("JAGUAR", 21, "JAGUA"),
		JEEP("JEEP", 22, "JEEP"),
		LANCI("LANCIA", 23, "LANCI"),
		LINCO("LINCOLN", 24, "LINCO"),
		LOTUS("LOTUS", 25, "LOTUS"),
		MASER("MASERATI", 26, "MASER"),
		MAZDA("MAZDA", 27, "MAZDA"),
		MEBE("MERCEDES BENZ", 28, "ME/BE"),
		MERCU("MERCURY", 29, "MERCU"),
		MG("MG", 30, "MG"),
		MITSU("MITSUBISHI", 31, "MITSU"),
		NISSA("NISSAN", 32, "NISSA"),
		OLDSM("OLDSMOBILE", 33, "OLDSM"),
		OPEL("OPEL", 34, "OPEL"),
		PEUGO("PEUGOT", 35, "PEUGO"),
		PLYMO("PLYMOUTH", 36, "PLYMO"),
		PONTI("PONTIAC", 37, "PONTI"),
		PORSC("PORSCHE", 38, "PORSC"),
		RENAU("RENAULT", 39, "RENAU"),
		RORO("ROLLS ROYCE", 40, "RO/RO"),
		ROVER("ROVER", 41, "ROVER"),
		SAAB("SAAB", 42, "SAAB"),
		STERL("STERLING", 43, "STERL"),
		SUBAR("SUBARU", 44, "SUBAR"),
		SUZUK("SUZUKI", 45, "SUZUK"),
		TOYOT("TOYOTA", 46, "TOYOT"),
		TRIUM("TRIUMPH", 47, "TRIUM"),
		VOLKS("VOLKSWAGEN", 48, "VOLKS"),
		VOLVO("VOLVO", 49, "VOLVO"),
		YUGO("YUGO", 50, "YUGO"),
		LEXUS("LEXUS", 51, "LEXUS"),
		EAGLE("EAGLE", 52, "EAGLE"),
		GEO("GEO", 53, "GEO"),
		INFIN("INFINITY", 54, "INFIN"),
		SATUR("SATURN", 55, "SATUR"),
		DIAHA("DIAHATSU", 56, "DIAHA");

		private MakeReference(String make, int code, String makeAbbreviation) {
			this.make = make;
			this.code = code;
			this.makeAbbreviation = makeAbbreviation;
		}

		private String make;
		private int code;
		private String makeAbbreviation;

		public String getMake() {
			return make;
		}

		public int getCode() {
			return code;
		}

		public String getMakeAbbreviation() {
			return makeAbbreviation;
		}

	}
}
