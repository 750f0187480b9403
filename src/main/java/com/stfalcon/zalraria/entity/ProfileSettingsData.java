/*
 * Holds the own profile's account settings as plain fields with a getter and setter each; nothing
 * is checked or derived, so whatever a caller or a mapper sets is kept as is.
 */
package com.stfalcon.zalraria.entity;

/**
 * The account settings that come with the own profile: e-mail, notification flags and the
 * languages of the messages shown.
 */
public class ProfileSettingsData {
    private String email;
    private boolean ntfUserAnswer;
    private boolean ntfFriendInvite;
    private boolean ntfFriendSos;
    private boolean ntfCompanyOffer;
    /**
     * Language codes; {"all"} when every language is chosen.
     */
    private String[] lang = new String[0];

    /**
     * Leaves email null, all four flags false and lang the empty array until the setters run.
     */
    public ProfileSettingsData() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isNtfUserAnswer() {
        return ntfUserAnswer;
    }

    public void setNtfUserAnswer(boolean ntfUserAnswer) {
        this.ntfUserAnswer = ntfUserAnswer;
    }

    public boolean isNtfFriendInvite() {
        return ntfFriendInvite;
    }

    public void setNtfFriendInvite(boolean ntfFriendInvite) {
        this.ntfFriendInvite = ntfFriendInvite;
    }

    public boolean isNtfFriendSos() {
        return ntfFriendSos;
    }

    public void setNtfFriendSos(boolean ntfFriendSos) {
        this.ntfFriendSos = ntfFriendSos;
    }

    public boolean isNtfCompanyOffer() {
        return ntfCompanyOffer;
    }

    public void setNtfCompanyOffer(boolean ntfCompanyOffer) {
        this.ntfCompanyOffer = ntfCompanyOffer;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object.
     */
    public String[] getLang() {
        return lang;
    }

    /**
     * Stores the given array as is; a null replaces the empty default.
     */
    public void setLang(String[] lang) {
        this.lang = lang;
    }
}
