/*
 * Registration settings that Sip.setProfile unpacks into its native call. Both constructors set
 * user name, password and domain; userId, displayName and proxy otherwise stay null, and expires
 * stays 3600.
 */
package com.bratanex.sip;

public class SipProfile {
    public String userName;
    public String passWord;
    public String domain;

    public String userId = null;
    public String displayName = null;
    public String proxy = null;

    public static final int DEFAULT_EXPIRES = 3600;
    public int expires = DEFAULT_EXPIRES;

    public SipProfile(String userName, String passWord, String domain) {
        initRequired(userName, passWord, domain);
    }

    /**
     * aorAlias, authname and outboundProxy are stored as userId, displayName and proxy, the order
     * in which Sip.setProfile passes them back.
     */
    public SipProfile(String userName, String passWord, String domain,
                      String aorAlias, String authname,
                      String outboundProxy, int expires) {
        initRequired(userName, passWord, domain);
        this.userId = aorAlias;
        this.displayName = authname;
        this.proxy = outboundProxy;
        this.expires = expires;
    }

    private void initRequired(String userName, String passWord, String domain) {
        this.userName = userName;
        this.passWord = passWord;
        this.domain = domain;
    }
}
