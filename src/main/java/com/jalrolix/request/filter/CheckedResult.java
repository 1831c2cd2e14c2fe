/*
 * Tracks how many rule checks have finished for one input and the score they add up to, while the
 * checks run on several threads at once. updateProcessed counts each finished check and wakes a
 * thread waiting on this object once the needed count is reached. The score has its own lock, so
 * adding to it does not contend with that count.
 */
package com.jalrolix.request.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckedResult {
    private int neededRuleCount;
    private int processedRuleCount;
    private int score;
    private String inputName;
    public List<String> logList;
    private final Object lockScore = new Object();

    public CheckedResult(String inputName, int neededRuleCount) {
        this.neededRuleCount = neededRuleCount;
        this.processedRuleCount = 0;
        this.score = 0;
        this.inputName = inputName;
        // Synchronized because several threads add log lines at once.
        logList = Collections.synchronizedList(new ArrayList<String>());
    }

    public String getInputName() {
        return inputName;
    }

    public void updateProcessed() {
        synchronized (this) {
            processedRuleCount++;
            if (processedRuleCount >= neededRuleCount) {
                notify();
            }
        }
    }

    public int getScore() {
        synchronized (lockScore) {
            return this.score;
        }
    }

    public void addScore(int incValue) {
        synchronized (lockScore) {
            score += incValue;
        }
    }

    public boolean isComplete() {
        if (processedRuleCount >= neededRuleCount) {
            return true;
        } else {
            return false;
        }
    }
}
