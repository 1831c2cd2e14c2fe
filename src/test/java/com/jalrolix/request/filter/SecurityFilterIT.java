/*
 * Runs black-box checks against the deployed web app over HTTP. Small helpers build GET, form POST
 * and multipart POST requests with HttpURLConnection and return the status code. Each test expects
 * 200 when a request passes the filter and 404 when it is blocked. The cases cover the score
 * threshold, aborted and white-listed parameters, multipart fields and file names, and the key and
 * IV strings shown on a new session's page.
 */
package com.jalrolix.request.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Talks HTTP to the web app that the build starts in Jetty (pom.xml: it.port),
 * on the shipped securityConfig.xml and config.properties.
 */
public class SecurityFilterIT {

    /**
     * The port comes from the it.port system property and falls back to 8080 when that property is
     * not set.
     */
    private static final String BASE = "http://localhost:" + System.getProperty("it.port", "8080");
    private static final String BOUNDARY = "ItBoundary7d1";

    /**
     * Without a body the connection stays a GET and nothing is sent until the caller asks for the
     * response. With a body, setDoOutput must come before getOutputStream.
     */
    private static HttpURLConnection send(String path, String contentType, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", contentType);
            // Closing the stream finishes the body before the caller reads the status.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    private static int get(String path) throws IOException {
        return send(path, null, null).getResponseCode();
    }

    private static int postForm(String path, String name, String value) throws IOException {
        // Only the value is URL-encoded, so characters such as spaces, < and : arrive intact. The
        // name must already be plain.
        return send(path, "application/x-www-form-urlencoded",
                name + "=" + URLEncoder.encode(value, "UTF-8")).getResponseCode();
    }

    private static int postMultipart(String field, String fileName) throws IOException {
        // Builds two parts, a text field named title and a file part whose filename is the
        // argument. Each part opens with --BOUNDARY, lines end in CRLF, and the body closes with
        // --BOUNDARY--.
        String body = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n\r\n" + field + "\r\n"
                + "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline one\r\nline two\r\n"
                + "--" + BOUNDARY + "--\r\n";
        return send("/", "multipart/form-data; boundary=" + BOUNDARY, body).getResponseCode();
    }

    @Test
    public void cleanRequestPasses() throws IOException {
        assertEquals(200, get("/?q=hello"));
        assertEquals(200, postForm("/", "q", "hello world"));
    }

    @Test
    public void matchAtThresholdIsBlocked() throws IOException {
        // 404 is how a blocked request shows. Each of these inputs alone reaches the threshold of
        // 10.
        assertEquals(404, get("/?q=%3Cscript%3Ealert(1)"));
        assertEquals(404, postForm("/", "q", "1 union select password"));
    }

    @Test
    public void matchBelowThresholdPasses() throws IOException {
        // rule 4 scores 4 on the query string and 4 on the parameter: 8, below 10
        assertEquals(200, get("/?q=javascript:alert(1)"));
    }

    @Test
    public void abortedParameterIsNotChecked() throws IOException {
        // The value carries both blocked patterns, yet it passes because password is an aborted
        // parameter.
        assertEquals(200, postForm("/", "password", "1 union select <script>"));
    }

    @Test
    public void whiteListedParameterIsCheckedOnlyByItsGroup() throws IOException {
        // On index.jsp, the html parameter is judged only by its own group: the union text passes
        // but the script text is blocked. The unlisted parameter other still gets the normal
        // checks.
        assertEquals(200, postForm("/index.jsp", "html", "1 union select password"));
        assertEquals(404, postForm("/index.jsp", "html", "<script>alert(1)"));
        assertEquals(404, postForm("/index.jsp", "other", "1 union select password"));
    }

    @Test
    public void multipartFieldIsBlocked() throws IOException {
        // Only the title field is hostile, so this block comes from checking form fields.
        assertEquals(404, postMultipart("<script>alert(1)", "a.txt"));
    }

    @Test
    public void multipartFileNameIsBlocked() throws IOException {
        // The field is clean here, and only the file name carries the union select text.
        assertEquals(404, postMultipart("hello", "x union select y.txt"));
    }

    @Test
    public void cleanMultipartPasses() throws IOException {
        assertEquals(200, postMultipart("hello", "a.txt"));
    }

    @Test
    public void newSessionCarriesKeyAndIv() throws IOException {
        HttpURLConnection con = send("/", null, null);
        assertEquals(200, con.getResponseCode());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] chunk = new byte[4096];
            // Copies the page in chunks until read signals the end of the stream.
            for (int n; (n = in.read(chunk)) > 0; ) {
                page.write(chunk, 0, n);
            }
        }
        String html = page.toString("UTF-8");
        // Captures the non-space tokens after keyString and ivString in consecutive paragraphs.
        Matcher m = Pattern.compile("keyString: (\\S+)</p>\\s*<p>ivString: (\\S+)</p>").matcher(html);
        assertTrue(html, m.find());
        // The key string is expected to be 4 characters long and the IV string 16.
        assertEquals(4, m.group(1).length());
        assertEquals(16, m.group(2).length());
    }
}
