/*
 * Holds one account's settings as fifteen strings, set positionally by the constructor. Getters
 * turn empty text into null, and setters store values without conversion. toString writes the raw
 * fields into a JSON-style object, renaming some keys and leaving two fields out.
 */
package com.bratanex.tele.web;

public class SipModel {
    /**
     * toString writes sipid under the key line and wipe_prefix under the key stripInMobileZero.
     */
    private String sipid;
    private String registerStatus;
    private String label;
    private String userid;
    private String password;
    private String domain;
    private String displayname;
    private String proxy;
    private String audioPayloads;
    private String videoPayloads;
    private String dtmf;
    private String area;
    private String wipe_prefix;
    private String ext_enable;
    private String username;

    /**
     * Arguments must follow this order, which differs from the field declarations: sipid,
     * username, registerStatus, label, userid, password, domain, displayname, proxy, area,
     * wipe_prefix, ext_enable, then the payloads and dtmf. Each argument must be non-null, because
     * every getter calls length() and would throw NullPointerException on a null field.
     */
    public SipModel(String sipid, String username, String registerStatus, String label, String userid, String password, String domain, String displayname, String proxy, String area, String wipe_prefix, String ext_enable, String audioPayloads, String videoPayloads, String dtmf) {
        this.sipid = sipid;
        this.username = username;
        this.registerStatus = registerStatus;
        this.label = label;
        this.userid = userid;
        this.password = password;
        this.domain = domain;
        this.displayname = displayname;
        this.proxy = proxy;
        this.area = area;
        this.wipe_prefix = wipe_prefix;
        this.ext_enable = ext_enable;
        this.audioPayloads = audioPayloads;
        this.videoPayloads = videoPayloads;
        this.dtmf = dtmf;

    }

    /**
     * Each getter maps an empty string to null and returns any other value unchanged: an area of
     * "" gives null, and an area of "x" gives "x".
     */
    public String getArea() {
        return area.length() == 0 ? null : area;
    }

    public String getAudioPayloads() {
        return audioPayloads.length() == 0 ? null : audioPayloads;
    }

    public String getDisplayname() {
        return displayname.length() == 0 ? null : displayname;
    }

    public String getDomain() {
        return domain.length() == 0 ? null : domain;
    }

    public String getDtmf() {
        return dtmf.length() == 0 ? null : dtmf;
    }

    public String getExt_enable() {
        return ext_enable.length() == 0 ? null : ext_enable;
    }

    public String getLabel() {
        return label.length() == 0 ? null : label;
    }

    public String getPassword() {
        return password.length() == 0 ? null : password;
    }

    public String getProxy() {
        return proxy.length() == 0 ? null : proxy;
    }

    public String getRegisterStatus() {
        return registerStatus.length() == 0 ? null : registerStatus;
    }

    public String getSipid() {
        return sipid.length() == 0 ? null : sipid;
    }

    public String getUserid() {
        return userid.length() == 0 ? null : userid;
    }

    public String getUsername() {
        return username.length() == 0 ? null : username;
    }

    public String getVideoPayloads() {
        return videoPayloads.length() == 0 ? null : videoPayloads;
    }

    public String getWipe_prefix() {
        return wipe_prefix.length() == 0 ? null : wipe_prefix;
    }

    /**
     * Setters store null or empty text as is. A null stored here makes the matching getter throw
     * NullPointerException.
     */
    public void setArea(String area) {
        this.area = area;
    }

    public void setAudioPayloads(String audioPayloads) {
        this.audioPayloads = audioPayloads;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDtmf(String dtmf) {
        this.dtmf = dtmf;
    }

    public void setExt_enable(String ext_enable) {
        this.ext_enable = ext_enable;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setRegisterStatus(String registerStatus) {
        this.registerStatus = registerStatus;
    }

    public void setSipid(String sipid) {
        this.sipid = sipid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoPayloads(String videoPayloads) {
        this.videoPayloads = videoPayloads;
    }

    public void setWipe_prefix(String wipe_prefix) {
        this.wipe_prefix = wipe_prefix;
    }

    @Override
    public String toString() {
        // Builds the text from the fields directly rather than through the getters, so empty
        // values appear as "" and nulls as the word null inside quotes. registerStatus and
        // ext_enable are not written. For sipid 1 and an empty label, the output starts
        // {"line":"1","label":"",...}.
        return "{" +
                "\"line\":\"" + sipid + "\"" +
                ",\"label\":\"" + label + "\"" +
                ",\"username\":\"" + username + "\"" +
                ",\"userid\":\"" + userid + "\"" +
                ",\"password\":\"" + password + "\"" +
                ",\"domain\":\"" + domain + "\"" +
                ",\"displayname\":\"" + displayname + "\"" +
                ",\"proxy\":\"" + proxy + "\"" +
                ",\"audioPayloads\":\"" + audioPayloads + "\"" +
                ",\"videoPayloads\":\"" + videoPayloads + "\"" +
                ",\"dtmf\":\"" + dtmf + "\"" +
                ",\"area\":\"" + area + "\"" +
                ",\"stripInMobileZero\":\"" + wipe_prefix + "\"" +
                "}";
    }
}
