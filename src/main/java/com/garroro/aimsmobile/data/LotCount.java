/*
 * Records one parking lot survey count. Surveys sort by SurveyDate, and each one gets a file key.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.util.Misc;

import java.io.Serializable;
import java.util.Date;

public class LotCount implements Serializable, Comparable<LotCount> {
    public Integer badgeid;
    public Integer ptypeid;
    public Integer plocsecid;
    public Date SurveyDate;
    public Integer EmptySpaces;
    public Integer UsedSpaces;
    public Integer[] LotConditions;
    public Integer apweatherid;
    public String Comment;
    public Integer agencyid = AIMSMobile.getAgencyID();

    public String getFileKey() {
        // Prefers ptypeid and falls back to plocsecid, then appends the survey date's ticks; for
        // example, ptypeid 7 gives "ptypeid:7:" followed by the ticks.
        return (ptypeid != null ? "ptypeid:" + ptypeid.toString() : "plocsecid:" + plocsecid.toString()) + ":" + Misc.calculateTicks(SurveyDate);
    }

    @Override
    public int compareTo(LotCount another) {
        return SurveyDate.compareTo(another.SurveyDate);
    }
}
