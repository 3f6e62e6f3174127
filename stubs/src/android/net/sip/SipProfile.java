/*
 * Stand-in for the platform's android.net.sip, which Android 15 no longer has: see SipManager.
 */
package android.net.sip;

import java.text.ParseException;

/**
 * A SIP account: user name at domain, with its password.
 */
public class SipProfile {

    private final String userName;
    private final String domain;
    private String password;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    String getPassword() {
        return password;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public static class Builder {

        private final SipProfile profile;

        /**
         * These checks stand in for the platform's SIP URI parsing; a null name or domain gives a
         * ParseException here.
         */
        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || userName.isEmpty() || userName.contains("@") || serverDomain == null || serverDomain.isEmpty()) {
                throw new ParseException("Invalid SIP profile: " + userName + "@" + serverDomain, 0);
            }
            profile = new SipProfile(userName, serverDomain);
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
