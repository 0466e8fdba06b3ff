/*
 * Delays selected requests: when a request body contains a match for a configured regular
 * expression, the request thread sleeps for a configured number of milliseconds before the request
 * moves on down the chain. doFilter wraps each request in CustomHttpServletRequest, which copies
 * the whole body into memory on first access and serves it from a ByteArrayInputStream. The filter
 * reads that copy to test the regex, then rewinds it so later components still see the full body.
 * Until init sets them, the delay is zero and the pattern is ".*". destroy clears both settings.
 */
package com.au.torsalia.tomcat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DelayFilter implements Filter {

    private long delayInMilliSecond = 0L;
    /**
     * Checked with find(), so the default matches any body the filter examines.
     */
    private String keywordRegex = ".*";

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

        final String delayInMilliSecondText = filterConfig.getInitParameter("delayInMilliSecond");
        if (delayInMilliSecondText != null && delayInMilliSecondText.length() > 0) {
            try {
                // A non-numeric value leaves the previous delay. A negative value parses, but
                // Thread.sleep then throws IllegalArgumentException, which the RuntimeException
                // handler in doFilter logs, so no delay happens.
                this.delayInMilliSecond = Long.parseLong(delayInMilliSecondText);
            } catch (NumberFormatException e) {
                // do nothing, keep the current delay
            }
        }

        final String keywordRegexText = filterConfig.getInitParameter("keywordRegex");
        if (keywordRegexText != null && keywordRegexText.length() > 0) {
            // The pattern is compiled only when a body is checked. An invalid expression therefore
            // raises PatternSyntaxException per request, and doFilter logs it.
            this.keywordRegex = keywordRegexText;
        }
    }

    @Override
    public void doFilter(
            final ServletRequest request,
            final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        // A request that is not an HttpServletRequest fails this cast before the try block, and
        // the exception propagates.
        final CustomHttpServletRequest wrappedRequest = new CustomHttpServletRequest((HttpServletRequest) request);

        try {
            // The first call here reads the entire original body into the wrapper's buffer. An
            // IOException from that read is not caught and leaves the filter.
            final ServletInputStream inputStream = wrappedRequest.getInputStream();
            if (inputStream != null) {
                final String requestBody = getRequestBody(inputStream);
                // An empty body, or a failed read that returned null, skips both the regex check
                // and the delay.
                if (requestBody != null &&
                        requestBody.length() > 0 &&
                        this.anyMatchingKeyword(requestBody)) {
                    try {
                        Thread.sleep(this.delayInMilliSecond);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that sleep cleared, so later code can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                        Logger.getLogger(DelayFilter.class.getName()).warning("An error occurred while sleeping: " + ie.getMessage());
                    }
                }
            }
        } catch (RuntimeException re) {
            Logger.getLogger(DelayFilter.class.getName()).warning("An error occurred while sleeping: " + re.getMessage());
        }

        // rewind the buffered body so the rest of the chain can read it again
        wrappedRequest.resetInputStream();
        chain.doFilter(wrappedRequest, response);
    }

    @Override
    public void destroy() {
        this.delayInMilliSecond = 0L;
        this.keywordRegex = null;
    }

    private String getRequestBody(final InputStream inputStream) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Decodes with the platform default charset, not the request's declared encoding.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            final char[] charBuffer = new char[128];
            int charsRead = -1;
            while ((charsRead = reader.read(charBuffer)) > 0) {
                builder.append(charBuffer, 0, charsRead);
            }
        } catch (IOException ie) {
            Logger.getLogger(DelayFilter.class.getName()).warning("An error occurred while consuming the input stream into byte array: " + ie.getMessage());
            // A null result tells doFilter to skip the delay.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException iex) {
                    Logger.getLogger(DelayFilter.class.getName()).warning("An error occurs while closing the stream: " + iex.getMessage());
                    return null;
                }
            }
        }

        return builder.toString();
    }

    private boolean anyMatchingKeyword(final String requestBody) {
        // Compiled again on every matching call.
        final Pattern pattern = Pattern.compile(this.keywordRegex);
        final Matcher matcher = pattern.matcher(requestBody);
        final boolean found = matcher.find();
        Logger.getLogger(DelayFilter.class.getName()).info("matcher.find()=" + found);
        return found;
    }

    // ------------------
    // Inner static class
    // ------------------
    private static class CustomHttpServletRequest extends HttpServletRequestWrapper {
        /**
         * Null until the first getInputStream or getReader call. After that it holds the whole
         * body, so each call reuses it instead of reading the original stream again.
         */
        private byte[] rawData;
        private HttpServletRequest request;
        private CustomServletInputStream servletStream;

        public CustomHttpServletRequest(final HttpServletRequest request) {
            super(request);
            this.request = request;
            this.servletStream = new CustomServletInputStream();
        }

        /**
         * Valid only after the buffer is filled. Replacing the stream restarts reading at byte 0.
         */
        public void resetInputStream() {
            this.servletStream.stream = new ByteArrayInputStream(rawData);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (rawData == null) {
                rawData = this.getByteArray();
                this.servletStream.stream = new ByteArrayInputStream(rawData);
            }
            return this.servletStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            if (rawData == null) {
                rawData = this.getByteArray();
                this.servletStream.stream = new ByteArrayInputStream(rawData);
            }
            // Shares servletStream with getInputStream, so both views advance the same position.
            return new BufferedReader(new InputStreamReader(this.servletStream));
        }

        private byte[] getByteArray() throws IOException {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read = 0;
            // Copies in 1024-byte chunks until the original stream reports -1.
            while ((read = request.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.flush();
            return baos.toByteArray();
        }

        private class CustomServletInputStream extends ServletInputStream {
            /**
             * Replaced by the enclosing wrapper whenever the buffer is first filled or rewound.
             */
            private InputStream stream;

            @Override
            public int read () throws IOException {
                // Only single-byte read is overridden, so array reads fall back to InputStream's
                // per-byte loop over this method.
                return stream.read();
            }
        }
    }
}
