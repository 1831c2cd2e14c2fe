/*
 * Checks SecurityFilter's start-up handling. Each test builds a config string, serves it as
 * securityConfig.xml through a temporary context class loader, and then calls init. One test feeds
 * broken variants of a valid config and compares the exact ServletException message for a
 * duplicate id, dangling references and a blank pattern. The other test turns filterState off and
 * checks that doFilter hands the call straight to the chain.
 */
package com.jalrolix.request.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.junit.Test;

/**
 * SecurityFilter.init on small configs, read through the thread's context
 * class loader as securityConfig.xml, the way init reads it.
 */
public class SecurityFilterConfigTest {

    /**
     * A config whose references all line up: error type 1, rule 1 of that type scoring 10, the
     * same as threshold-score, group 1 holding rule 1, and a white-list entry pointing parameter q
     * on index.jsp at group 1. Each broken case changes exactly one piece of it.
     */
    private static final String VALID = "<security-config>"
            + "<global><threadPoolSize value='1'/><filterState value='active'/>"
            + "<multipartReqState value='active'/><threshold-score value='10'/></global>"
            + "<aborted-params/>"
            + "<error-types><error-type id='1' name='SQL injection'/></error-types>"
            + "<rules><rule id='1' type='1' score='10'><syntax>union</syntax></rule></rules>"
            + "<rule-groups><rule-group id='1'><item rule='1'/></rule-group></rule-groups>"
            + "<white-list><request uri='index.jsp'><param name='q' rule-group='1'/></request></white-list>"
            + "</security-config>";

    private static SecurityFilter init(final String config) throws ServletException {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // The current loader is kept as parent, so every other resource lookup still works. Only
        // securityConfig.xml is answered from the string, with a fresh stream built on each call.
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                if ("securityConfig.xml".equals(name)) {
                    return new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
                }
                return super.getResourceAsStream(name);
            }
        });
        try {
            SecurityFilter filter = new SecurityFilter();
            filter.init(null);
            return filter;
        } finally {
            // Restoring the loader in finally means a failing init cannot leave the fake loader on
            // the test thread for later tests.
            thread.setContextClassLoader(original);
        }
    }

    private static void assertInitFails(String config, String message) {
        // The whole message is compared, so any change to init's error wording breaks these cases.
        ServletException ex = assertThrows(ServletException.class, () -> init(config));
        assertEquals(message, ex.getMessage());
    }

    @Test
    public void brokenConfigsFailInit() {
        // The appended rule reuses id 1, which makes it a duplicate even though its syntax and
        // score differ.
        assertInitFails(VALID.replace("</rules>",
                "<rule id='1' type='1' score='5'><syntax>select</syntax></rule></rules>"),
                "Rule id duplicate: 1");
        // Only the rule element carries type='1', so rule 1 now names error type 9, which is never
        // declared.
        assertInitFails(VALID.replace("type='1'", "type='9'"), "Error error type is not existed: 9");
        assertInitFails(VALID.replace("<item rule='1'/>", "<item rule='9'/>"), "Rule id is not existed: 9");
        assertInitFails(VALID.replace("rule-group='1'", "rule-group='9'"), "Rule group id is not existed: 9");
        // The expected message ends with a trailing space.
        assertInitFails(VALID.replace("<syntax>union</syntax>", "<syntax> </syntax>"), "Rule pattern is invalid ");
    }

    @Test
    public void inactiveFilterPassesEveryRequestUnchecked() throws ServletException, IOException {
        // Only filterState's value is directly followed by <multipart, so it alone becomes off
        // while multipartReqState stays active.
        SecurityFilter filter = init(VALID.replace("value='active'/><multipart", "value='off'/><multipart"));
        // A one-element array lets the lambda record the call, because a captured local variable
        // cannot be reassigned.
        final boolean[] passed = {false};
        try {
            // an active filter would read the request and fail on null
            filter.doFilter(null, null, (request, response) -> passed[0] = true);
        } finally {
            // destroy runs even if doFilter throws, so the filter that init set up is always torn
            // down.
            filter.destroy();
        }
        assertTrue(passed[0]);
    }
}
