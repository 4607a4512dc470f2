/*
 * Writes chosen LotCount values, keyed by each DataFields constant's string form, to two XML files
 * under the same key from getFileKey: the current lot counts file and a log file.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.HashMap;

public class SaveLotCount {
	public static void Save(LotCount data, DataFields[] fields)
			throws DataFileException {
		// There is no overload supplying a default field list here, so callers always name the
		// fields to save.
		HashMap<String, Object> values = new HashMap<String, Object>(
				fields.length);

		for (DataFields field : fields) {
			switch (field) {
			case AGENCYID:
				values.put(field.toString(), data.agencyid);
				break;

			case BADGEID:
				values.put(field.toString(), data.badgeid);
				break;

			case LOT_SURVEY_DATE:
				values.put(field.toString(), data.SurveyDate);
				break;

			case PERMIT_TYPE:
				values.put(field.toString(), data.ptypeid);
				break;

			case PERMIT_LOCATION:
				values.put(field.toString(), data.plocsecid);
				break;

			case EMPTY_SPACES:
				values.put(field.toString(), data.EmptySpaces);
				break;

			case USED_SPACES:
				values.put(field.toString(), data.UsedSpaces);
				break;

			case LOT_WEATHER:
				values.put(field.toString(), data.apweatherid);
				break;

			case LOT_CONDITION:
				values.put(field.toString(), data.LotConditions);
				break;

			case LOT_COMMENTS:
				values.put(field.toString(), data.Comment);
				break;

			default:
				// Unlisted fields are skipped.
				break;
			}
		}

		String key = data.getFileKey();
		XmlDataFile.WriteEntry(DataFiles.LotCounts_xml, key, values);
		// The same map and key go to both files in order; if the first write throws, the log write
		// is not attempted.
		XmlDataFile.WriteEntry(DataFiles.LotCountsLog_xml, key, values);
	}
}
