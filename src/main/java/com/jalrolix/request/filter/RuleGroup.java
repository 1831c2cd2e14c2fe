package com.jalrolix.request.filter;

import java.util.ArrayList;

/**
 * Holds a group id and the list of rule ids that belong to it.
 */
public class RuleGroup {
    private int id;
    private ArrayList<String> ruleIDList;

    public RuleGroup() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in the group.
     */
    public ArrayList<String> getRuleList() {
        return ruleIDList;
    }

    public void setRuleList(ArrayList<String> ruleIDList) {
        this.ruleIDList = ruleIDList;
    }

    public boolean isEmpty() {
        // A group with no list set counts as empty, the same as one with an empty list.
        if (ruleIDList == null || ruleIDList.size() == 0) {
            return true;
        }
        return false;
    }
}
