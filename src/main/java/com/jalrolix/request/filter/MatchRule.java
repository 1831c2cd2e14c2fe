/*
 * Runs one rule against one input on its own thread, matching it against both the parameter value
 * and the input name. Each positive score is added to the shared CheckedResult with a log line,
 * and the check is then counted as done.
 */
package com.jalrolix.request.filter;

import org.apache.log4j.Logger;

public class MatchRule implements Runnable {
    private CheckedResult checkedResult;
    private String paramValue;
    private Rule rule;
    private Logger log = Logger.getLogger(MatchRule.class);

    public MatchRule(CheckedResult checkedResult, String paramValue,
                     Rule rule) {
        this.checkedResult = checkedResult;
        this.paramValue = paramValue;
        this.rule = rule;
    }

    public void run() {
        try {
            // Both scores count separately: a value score of 3 and a name score of 2 add 5 and
            // write two log lines.
            int ruleScoreValue = rule.matchRule(paramValue);
            int ruleScoreName = rule.matchRule(checkedResult.getInputName());
            if (ruleScoreValue > 0) {
                checkedResult.addScore(ruleScoreValue);
                checkedResult.logList.add(String.format(
                        "Check input : %s, value: %s, rule id: %s, score: %d", checkedResult.getInputName(), paramValue, rule.getId(), ruleScoreValue));
            }

            if (ruleScoreName > 0) {
                checkedResult.addScore(ruleScoreName);
                checkedResult.logList.add(String.format(
                        "Chechk Input name: %s, value: %s, rule id: %s, score: %d", checkedResult.getInputName(), paramValue, rule.getId(), ruleScoreName));
            }
        } finally {
            // Runs in finally, so a throwing rule still counts as processed and the count can
            // reach its target.
            checkedResult.updateProcessed();
        }
    }

}
