/*
 * Holds eleven settings as strings, with plain getters and setters. Because no constructor is
 * declared, WebJsonUtil.jsonToJavaBean builds it through the default constructor and fills the
 * fields whose names match JSON keys.
 */
package com.bratanex.tele.web;

public class PstnModel {
    /**
     * Keys absent from the JSON leave their field null. No value is parsed or checked here.
     */
    private String ringAfterNumber;
    private String rmIncomingPrefix;
    private String inprefix;
    private String ext;
    private String inlen;
    private String inMobileZero;
    private String country;
    private String flashtime;
    private String area;
    private String status;
    private String usePstn;

    /**
     * Getters return fields unchanged, null included, unlike SipModel, which turns empty text into
     * null.
     */
    public String getArea() {
        return area;
    }

    public String getCountry() {
        return country;
    }

    public String getExt() {
        return ext;
    }

    public String getFlashtime() {
        return flashtime;
    }

    public String getInMobileZero() {
        return inMobileZero;
    }

    public String getInlen() {
        return inlen;
    }

    public String getInprefix() {
        return inprefix;
    }

    public String getRingAfterNumber() {
        return ringAfterNumber;
    }

    public String getRmIncomingPrefix() {
        return rmIncomingPrefix;
    }

    public String getStatus() {
        return status;
    }

    public String getUsePstn() {
        return usePstn;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFlashtime(String flashtime) {
        this.flashtime = flashtime;
    }

    public void setInMobileZero(String inMobileZero) {
        this.inMobileZero = inMobileZero;
    }

    public void setInlen(String inlen) {
        this.inlen = inlen;
    }

    public void setInprefix(String inprefix) {
        this.inprefix = inprefix;
    }

    public void setRingAfterNumber(String ringAfterNumber) {
        this.ringAfterNumber = ringAfterNumber;
    }

    public void setRmIncomingPrefix(String rmIncomingPrefix) {
        this.rmIncomingPrefix = rmIncomingPrefix;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsePstn(String usePstn) {
        this.usePstn = usePstn;
    }
}
