/*
 * Holds one white-list entry: its URI, a map from parameter name to the rule ids to apply, and the
 * full rule list used as a fallback. getApplyRuleIdList resolves a parameter by exact name, then
 * through the "*" entry, then falls back to all rules. checkAllPass derives the all-pass flag from
 * the param map.
 */
package com.jalrolix.request.filter;

import java.util.ArrayList;
import java.util.HashMap;

public class WhiteReq {

    private String uri;
    private HashMap<String, ArrayList<String>> params;
    private boolean allPass;
    private ArrayList<String> ruleIDList;
    // Template(input name - rule group ID), used for logging
    private HashMap<String, String> paramsInfo;

    public void setParamsInfo(HashMap<String, String> paramsInfo) {
        this.paramsInfo = paramsInfo;
    }

    public HashMap<String, String> getParamsInfo() {
        return paramsInfo;
    }

    public WhiteReq(ArrayList<String> ruleIDList) {
        this.ruleIDList = ruleIDList;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public HashMap<String, ArrayList<String>> getParam() {
        return params;
    }

    public void setParam(HashMap<String, ArrayList<String>> param) {
        this.params = param;
    }

    /**
     * Example: with params {q: [r1], *: []}, q gets [r1] and any other name gets the empty list,
     * which scores 0; without a "*" key, unnamed parameters get every rule.
     */
    public ArrayList<String> getApplyRuleIdList(String paramName) {
        ArrayList<String> list = params.get(paramName);
        if (list == null) {
            list = params.get("*");
            if (list == null) {
                return ruleIDList;
            }
        }
        return list;
    }

    public boolean isAllPass() {
        return allPass;
    }

    public void setAllPass(boolean allPass) {
        this.allPass = allPass;
    }

    public void checkAllPass() {
        this.allPass = false;
        // All-pass holds only when "*" is the sole key and maps to an empty list; naming any other
        // parameter keeps it false.
        if ((params.size() == 1) && (params.containsKey("*") && params.get("*").isEmpty())) {
            this.allPass = true;
        }
    }
}
