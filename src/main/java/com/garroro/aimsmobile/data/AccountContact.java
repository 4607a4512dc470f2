/*
 * Holds a contact's identity and address as nullable public fields. A contact can be copied from
 * another AccountContact or converted from a RealtimeAccountContact. Equality and hashing rest on
 * contactid alone, so two contacts with the same id are equal even when their names or addresses
 * differ. Contacts without an id never compare equal.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.api.data.RealtimeAccountContact;

import java.io.Serializable;

public class AccountContact implements Serializable {

    private static final long serialVersionUID = -6163458873255311551L;
    public Integer contactid = null;
    public Integer accountid = null;
    public String AccountNumber = null;
    public String IDNumber = null;
    public String FirstName = null;
    public String LastName = null;
    public String MiddleName = null;
    public String DateOfBirth = null;
    public String Street1 = null;
    public String Street2 = null;
    public String Street3 = null;
    public String City = null;
    public Integer stateid = null;
    public String Zip = null;

    public AccountContact() {

    }

    /**
     * Copies every field one for one. All are Integer or String references, so the copy shares
     * those objects with the original.
     */
    public AccountContact(AccountContact org) {
        this.contactid = org.contactid;
        this.accountid = org.accountid;
        this.AccountNumber = org.AccountNumber;
        this.IDNumber = org.IDNumber;
        this.FirstName = org.FirstName;
        this.LastName = org.LastName;
        this.MiddleName = org.MiddleName;
        this.DateOfBirth = org.DateOfBirth;
        this.Street1 = org.Street1;
        this.Street2 = org.Street2;
        this.Street3 = org.Street3;
        this.City = org.City;
        this.stateid = org.stateid;
        this.Zip = org.Zip;
    }

    /**
     * Every field keeps its name except the source's dob, which becomes DateOfBirth.
     */
    public AccountContact(RealtimeAccountContact orig) {
        this.contactid = orig.contactid;
        this.accountid = orig.accountid;
        this.AccountNumber = orig.AccountNumber;
        this.IDNumber = orig.IDNumber;
        this.FirstName = orig.FirstName;
        this.LastName = orig.LastName;
        this.MiddleName = orig.MiddleName;
        this.DateOfBirth = orig.dob;
        this.Street1 = orig.Street1;
        this.Street2 = orig.Street2;
        this.Street3 = orig.Street3;
        this.City = orig.City;
        this.stateid = orig.stateid;
        this.Zip = orig.Zip;
    }
    
    /**
     * Returns false whenever this contactid is null, even when obj is this same object. For ids 7
     * and 7 it returns true whatever the other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccountContact) {
            AccountContact ac = (AccountContact) obj;
            return contactid != null && contactid.equals(ac.contactid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return contactid != null ? contactid.hashCode() : super.hashCode();
    }
}
