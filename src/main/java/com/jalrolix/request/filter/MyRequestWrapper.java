/*
 * Wraps a request so every read of its body goes through one MyServletInputStream, whose capture
 * limit is the Content-length header.
 */
package com.jalrolix.request.filter;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class MyRequestWrapper extends HttpServletRequestWrapper {
    private Logger log = Logger.getLogger(MyRequestWrapper.class);

    private MyServletInputStream wrappedInputStream;

    public MyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        ServletInputStream inputStream = request.getInputStream();
        if (inputStream != null) {
            String length = request.getHeader("Content-length");
            int bufferSize = 0;
            // With no header or an empty one the limit is 0; a non-numeric value makes parseInt
            // throw NumberFormatException out of the constructor.
            if (length != null && !"".equals(length)) {
                bufferSize = Integer.parseInt(length);
            }
            wrappedInputStream = new MyServletInputStream(inputStream,
                    bufferSize);
        } else {
            wrappedInputStream = null;
        }
    }

    public ServletInputStream getInputStream() throws IOException {
        // The same stream is returned on each call, so all readers share one position.
        return wrappedInputStream;
    }
}
