/*
 * An ItemMessage used as a conversation entry. It adds companions, group and manage flags and the
 * last comment, and always reports TYPE_TALK; ItemMessage.toItemTalk creates these from a thread.
 */
package com.stfalcon.zalraria.entity;

import java.util.ArrayList;

public class ItemTalk extends ItemMessage implements ItemList {
    private ArrayList<ProfileData> companions = new ArrayList<>();
    private boolean isGroup;
    private boolean allowManage;
    private ItemComment lastComment;

    @Override
    public int getType() {
        return TYPE_TALK;
    }

    /**
     * Returns the inherited unreadedMsgsCount, so it always matches getUnreadedMsgsCount.
     */
    public int getNewCommentsCount(){
        return unreadedMsgsCount;
    }

    public ArrayList<ProfileData> getCompanions() {
        return companions;
    }

    /**
     * Replaces the list, so addCompanions then appends to the caller's list; passing null makes
     * addCompanions throw NullPointerException.
     */
    public void setCompanions(ArrayList<ProfileData> companions) {
        this.companions = companions;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isAllowManage() {
        return allowManage;
    }

    public void setAllowManage(boolean allowManage) {
        this.allowManage = allowManage;
    }

    public void addCompanions(ProfileData profileData) {
        companions.add(profileData);
    }

    public ItemComment getLastComment() {
        return lastComment;
    }

    public void setLastComment(ItemComment lastComment) {
        this.lastComment = lastComment;
    }


}
