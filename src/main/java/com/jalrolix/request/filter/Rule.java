/*
 * Holds one filter rule: an id, a type, a compiled regular expression and a score. matchRule
 * returns the score when the pattern occurs in the input, and 0 otherwise.
 */
package com.jalrolix.request.filter;

import java.util.regex.Pattern;

public class Rule {
    private String id;
    private String type;
    private Pattern pattern;
    private int score;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * @param input
     * @return the rule's score when its pattern is found in the input, else 0
     */
    public int matchRule(String input) {
        // find accepts a match anywhere in the input, so the pattern does not need to cover the
        // whole string.
        if (pattern.matcher(input).find()) {
            return score;
        }
        return 0;
    }
}
