/*
 * Holds eleven settings as strings, with a getter and a setter for each and no checks or
 * conversions. WebJsonUtil.jsonToJavaModel fills one from JSON by field name, so the JSON keys
 * must match these field names, spelling included.
 */
package com.bratanex.tele.web;

public class HarasModel {
    /**
     * Every field is a String, and values keep the exact text they were given, with no parsing.
     */
    private String market;
    private String loans;
    private String insurance;
    private String swindle;
    private String status;
    private String harass;
    private String noContacts;
    private String intermediary;
    private String startime;
    private String endtime;
    private String dndMode;


    /**
     * Parameters come in a different order from the field declarations, so positional callers must
     * follow this list: status first, then swindle through noContacts, and dndMode, startime and
     * endtime last. Gson does not run this constructor, because the class has no no-arg
     * constructor. Fields missing from the JSON then stay null.
     */
    public HarasModel(String status, String swindle, String harass, String loans,
                      String intermediary, String market,
                      String insurance, String noContacts,
                      String dndMode, String startime, String endtime) {
        this.status = status;
        this.swindle = swindle;
        this.harass = harass;
        this.loans = loans;
        this.intermediary = intermediary;
        this.market = market;
        this.insurance = insurance;
        this.noContacts = noContacts;
        this.dndMode = dndMode;
        this.startime = startime;
        this.endtime = endtime;
    }

    /**
     * Getters return the stored text as is, null included, unlike SipModel's getters, which turn
     * empty text into null.
     */
    public String getDndMode() {

        return dndMode;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getHarass() {
        return harass;
    }

    public String getInsurance() {
        return insurance;
    }

    public String getIntermediary() {
        return intermediary;
    }

    public String getLoans() {
        return loans;
    }

    public String getMarket() {
        return market;
    }

    public String getNoContacts() {
        return noContacts;
    }

    public String getStartime() {
        return startime;
    }

    public String getStatus() {
        return status;
    }

    public String getSwindle() {
        return swindle;
    }

    public void setDndMode(String dndMode) {
        this.dndMode = dndMode;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setHarass(String harass) {
        this.harass = harass;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public void setIntermediary(String intermediary) {
        this.intermediary = intermediary;
    }

    public void setLoans(String loans) {
        this.loans = loans;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setNoContacts(String noContacts) {
        this.noContacts = noContacts;
    }

    public void setStartime(String startime) {
        this.startime = startime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSwindle(String swindle) {
        this.swindle = swindle;
    }
}
