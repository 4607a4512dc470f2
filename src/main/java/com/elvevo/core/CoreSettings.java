/*
 * Holds a terminal's configuration: EMV applications, CA and revoked CA certificates, EMV tag
 * values, a map of named feature flags, merchant, location, surcharge and tender details, and
 * heartbeat intervals, each exposed through plain accessors. A few methods derive yes/no answers
 * from that data: tip prompting and tip adjust from the feature map, surcharging from the
 * surcharge settings, and use of the terminal address from the location details. Getters return
 * the stored objects themselves, so a caller that changes a returned list or map changes these
 * settings.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.enums.Currency;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CoreSettings extends ResponseJson {
    private ArrayList<CoreApplication> applications;
    private ArrayList<CoreCaCertificate> caCertificates;
    private ArrayList<CoreCaCertificate> revokedCaCertificates;
    /**
     * Feature flags keyed by name, null until set; every check below treats a null map as all
     * features off. The Android plugin manager removes the supportsAttended and supportsUnattended
     * entries from this same map in place.
     */
    private Map<String, Boolean> features;
    private String paymentProcessor;
    private String bankMerchantId;
    private String bankTerminalId;
    private String batchTime;
    private Date dateTime;
    private String terminalTimeZone;


    private List<String> supportedCards; // card types for which credit card transactions will be processed
    private CoreMerchantDetails merchantDetails;
    private CoreTerminalLocationDetails terminalLocationDetails;
    private Currency currency;
    private CoreAlternativeTenders alternativeTenders;
    private CoreSurchargeSettings surchargeSettings;
    private ArrayList<CoreEmvTag> emvTags;
    /**
     * The tip and tax lists start empty, so their getters return an empty list rather than null
     * unless a setter stores null.
     */
    private ArrayList<CoreSetting> tipList = new ArrayList<>();
    private ArrayList<CoreSetting> taxList = new ArrayList<>();
    /**
     * Both heartbeat intervals default to 2, in the unit the names give as seconds, when no setter
     * overrides them.
     */
    private int outgoingHeartBeatSec = 2;
    private int incomingHeartBeatSec = 2;
    /**
     * These three flags default to true; they are Boolean wrappers, so a setter can store null.
     */
    private Boolean userSignInRequired = true;
    private Boolean keyedTransactionsAllowed = true;
    private Boolean allowDebitCardPreAuth = true;
    private List<String> supportedDeviceTypes;

    public ArrayList<CoreCaCertificate> getRevokedCaCertificates() {
        return revokedCaCertificates;
    }

    public void setRevokedCaCertificates(ArrayList<CoreCaCertificate> certList) {
        this.revokedCaCertificates = certList;
    }

    /**
     * Returns the live list, so adding to or removing from it changes these settings directly.
     */
    public ArrayList<CoreSetting> getTipList() {
        return this.tipList;
    }

    public ArrayList<CoreSetting> getTaxList() {
        return this.taxList;
    }

    public void setTipList(ArrayList<CoreSetting> tipList) {
        this.tipList = tipList;
    }

    public void setTaxList(ArrayList<CoreSetting> taxList) {
        this.taxList = taxList;
    }

    /**
     * A dictionary of feature flags
     */
    public void setFeatures(Map<String, Boolean> features) {
        this.features = features;
    }

    public Map<String, Boolean> getFeatures() {
        return this.features;
    }

    public void setMerchantDetails(CoreMerchantDetails merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public CoreMerchantDetails getMerchantDetails() {
        return this.merchantDetails;
    }

    public CoreTerminalLocationDetails getTerminalLocationDetails() {
        return terminalLocationDetails;
    }

    public void setTerminalLocationDetails(CoreTerminalLocationDetails terminalLocationDetails) {
        this.terminalLocationDetails = terminalLocationDetails;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public ArrayList<CoreApplication> getApplications() {
        return this.applications;
    }

    public ArrayList<CoreCaCertificate> getCaCertificates() {
        return this.caCertificates;
    }

    /**
     * EMV Tag values of the settings
     */
    public ArrayList<CoreEmvTag> getEmvTags() {
        return this.emvTags;
    }

    /**
     * Sets the EMV applications.
     */
    public void setApplications(ArrayList<CoreApplication> value) {
        this.applications = value;
    }

    public void setCaCertificates(ArrayList<CoreCaCertificate> value) {
        this.caCertificates = value;
    }

    public void setEmvTags(ArrayList<CoreEmvTag> value) {
        this.emvTags = value;
    }

    public List<String> getSupportedDeviceTypes() {
        return supportedDeviceTypes;
    }

    public void setSupportedDeviceTypes(List<String> supportedDeviceTypes) {
        this.supportedDeviceTypes = supportedDeviceTypes;
    }

    public CoreSurchargeSettings getSurchargeSettings() {
        return surchargeSettings;
    }

    public void setSurchargeSettings(CoreSurchargeSettings surchargeSettings) {
        this.surchargeSettings = surchargeSettings;
    }

    public String getPaymentProcessor() {
        return paymentProcessor;
    }

    public void setPaymentProcessor(String paymentProcessor) {
        this.paymentProcessor = paymentProcessor;
    }

    public String getBankMerchantId() {
        return bankMerchantId;
    }

    public void setBankMerchantId(String bankMerchantId) {
        this.bankMerchantId = bankMerchantId;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getTerminalTimeZone() {
        return terminalTimeZone;
    }

    public void setTerminalTimeZone(String terminalTimeZone) {
        this.terminalTimeZone = terminalTimeZone;
    }

    /**
     * List of card types for which credit card transactions will be processed
     */
    public List<String> getSupportedCards() {
        return supportedCards;
    }

    /**
     * List of card types for which credit card transactions will be processed
     */
    public void setSupportedCards(List<String> supportedCards) {
        this.supportedCards = supportedCards;
    }

    public CoreAlternativeTenders getAlternativeTenders() {
        return alternativeTenders;
    }

    public void setAlternativeTenders(CoreAlternativeTenders alternativeTenders) {
        this.alternativeTenders = alternativeTenders;
    }

    public void setBatchTime(String batchTime) {
        this.batchTime = batchTime;
    }

    public String getBatchTime() {
        return this.batchTime;
    }

    public String getBankTerminalId() {
        return bankTerminalId;
    }

    public void setBankTerminalId(String bankTerminalId) {
        this.bankTerminalId = bankTerminalId;
    }

    public int getOutgoingHeartBeatSec() {
        return outgoingHeartBeatSec;
    }

    public void setOutgoingHeartBeatSec(int outgoingHeartBeatSec) {
        this.outgoingHeartBeatSec = outgoingHeartBeatSec;
    }

    public int getIncomingHeartBeatSec() {
        return incomingHeartBeatSec;
    }

    public void setIncomingHeartBeatSec(int incomingHeartBeatSec) {
        this.incomingHeartBeatSec = incomingHeartBeatSec;
    }

    /**
     * Checks whether tip prompting is enabled in the features
     */
    public boolean isTipsEnabled() {
        // Starts false and only turns true when every condition below holds. Example:
        // {enableTipPrompt: true, enableCustomTipPrompt: true} gives suggestions false (absent)
        // and custom true, so the result is true; {enableTipPrompt: true} alone gives false
        // because neither tip option is on.
        boolean result = false;

        // in order for tips to be enabled, the following must be true:
        //  1) there are settings in the features map that affect tipping
        //  2) enableTipPrompt must be true
        //  3) at least one of the tip options (suggestions, custom) must be true
        if (features != null && features.containsKey("enableTipPrompt")) {
            // An absent option key counts as false, so only keys that are present are read from
            // the map.
            boolean enableTipPromptSuggestions = features.containsKey("enableTipPromptSuggestions") ? features.get("enableTipPromptSuggestions") : false;
            boolean enableCustomTipPrompt = features.containsKey("enableCustomTipPrompt") ? features.get("enableCustomTipPrompt") : false;
            if (features.get("enableTipPrompt") && (enableTipPromptSuggestions || enableCustomTipPrompt)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks if the surchargeSettings are present and the enable flag is set to true
     * Boolean.TRUE.equals(null) returns false, it will not throw NullPointerException
     */
    public boolean isSurchargeSettingsEnabled() {
        return (surchargeSettings != null && Boolean.TRUE.equals(surchargeSettings.getEnable()));
    }

    /**
     * Unboxes the stored Boolean, so the setter below must not be given null, or this getter
     * throws NullPointerException.
     */
    public boolean isUserSignInRequired() {
        return userSignInRequired;
    }

    public void setUserSignInRequired(Boolean userSignInRequired) {
        this.userSignInRequired = userSignInRequired;
    }

    public Boolean getKeyedTransactionsAllowed() {
        return keyedTransactionsAllowed;
    }

    public void setKeyedTransactionsAllowed(Boolean keyedTransactionsAllowed) {
        this.keyedTransactionsAllowed = keyedTransactionsAllowed;
    }

    public Boolean getAllowDebitCardPreAuth() { return allowDebitCardPreAuth; }

    public void setAllowDebitCardPreAuth(Boolean allowDebitCardPreAuth) { this.allowDebitCardPreAuth = allowDebitCardPreAuth; }

    /**
     * Method to check if tip adjust is enabled
     */
    public boolean isTipAdjustEnabled() {
        // getOrDefault turns a missing key into false, so allowTip and enableTipAdjust must both
        // be present and true; for example {allowTip: true} alone returns false.
        return features != null
                && features.getOrDefault("allowTip", false)
                && features.getOrDefault("enableTipAdjust", false);
    }

    /**
     * True only when location details exist and both address lines are non-empty; details with
     * address1 set but an empty address2 return false.
     */
    public boolean useTerminalAddress() {
        return terminalLocationDetails != null &&
                !CoreUtil.isNullOrEmpty(terminalLocationDetails.getAddress1()) &&
                !CoreUtil.isNullOrEmpty(terminalLocationDetails.getAddress2());
    }
}
