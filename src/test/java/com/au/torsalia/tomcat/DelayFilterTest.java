/*
 * Starts one embedded Tomcat for the whole class and checks over real HTTP that DelayFilter holds
 * back only requests whose body matches its keyword, while passing every body on intact.
 * startTomcat builds two contexts through addContext, each sending all paths through the filter
 * into an echo servlet. The tests call send, which times each round trip into the shared elapsed
 * field that the next assertion reads. Tomcat starts before any test and is stopped once after all
 * of them.
 */
package com.au.torsalia.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DelayFilterTest {

    /**
     * Filter delay in milliseconds; the timing assertions compare elapsed against this same value,
     * so a matching request must take at least one second.
     */
    private static final long DELAY = 1000L;
    private static Tomcat tomcat;
    /**
     * Holds only the time of the most recent send call, so each assertion must follow the send it
     * checks.
     */
    private static long elapsed;

    @BeforeClass
    public static void startTomcat() throws Exception {
        final File baseDir = Files.createTempDirectory("delay-filter").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        // Port 0 lets the operating system choose a free port; send reads the bound port back from
        // the connector.
        tomcat.setPort(0);
        addContext(baseDir, "/delay", String.valueOf(DELAY), "secret");
        // "abc" is not a number and the keyword parameter is left out;
        // keepsDefaultsForBadOrMissingParameters expects this context to still start and answer
        // without delay.
        addContext(baseDir, "/defaults", "abc", null);
        tomcat.start();
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    // the filter declared as web.xml would, in front of a servlet that writes back the body it read
    private static void addContext(final File baseDir, final String path, final String delay, final String regex) {
        final Context context = tomcat.addContext(path, baseDir.getAbsolutePath());
        final FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("delay");
        filterDef.setFilterClass(DelayFilter.class.getName());
        filterDef.addInitParameter("delayInMilliSecond", delay);
        if (regex != null) {
            filterDef.addInitParameter("keywordRegex", regex);
        }
        context.addFilterDef(filterDef);
        final FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("delay");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMapping("/*", "echo");
    }

    @Test
    public void delaysMatchingBody() throws IOException {
        assertEquals("a secret word", send("/delay/stream", "a secret word"));
        assertTrue("answered after " + elapsed + " ms", elapsed >= DELAY);
    }

    @Test
    public void passesOtherRequestsAtOnce() throws IOException {
        assertEquals("nothing to see", send("/delay/stream", "nothing to see"));
        assertTrue("answered after " + elapsed + " ms", elapsed < DELAY);
        // A null body makes send issue a GET with no content, which must also pass quickly and
        // echo nothing.
        assertEquals("", send("/delay/stream", null));
        assertTrue("answered after " + elapsed + " ms", elapsed < DELAY);
    }

    @Test
    public void handsWholeBodyOn() throws IOException {
        final StringBuilder body = new StringBuilder();
        // 300 lines come to 2890 bytes (10 of 8, 90 of 9, 200 of 10), far more than the 256-byte
        // buffers, so the echo shows the whole body is handed on across many reads on both the
        // reader and stream paths.
        for (int line = 0; line < 300; line++) {
            body.append("line ").append(line).append("\r\n");
        }
        assertEquals(body.toString(), send("/delay/reader", body.toString()));
        assertEquals(body.toString(), send("/delay/stream", body.toString()));
    }

    @Test
    public void keepsDefaultsForBadOrMissingParameters() throws IOException {
        assertEquals("any body", send("/defaults/stream", "any body"));
        assertTrue("answered after " + elapsed + " ms", elapsed < DELAY);
    }

    // a POST of the body, or a GET when it is null; sets elapsed
    private static String send(final String path, final String body) throws IOException {
        // Timing starts before the connection opens and stops after the response is fully read, so
        // it covers the filter's whole hold.
        final long start = System.nanoTime();
        final URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request; HttpURLConnection uses GET unless setDoOutput was
        // called, which makes it a POST.
        assertEquals(200, connection.getResponseCode());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, received);
        }
        // Dividing nanoseconds by one million gives whole milliseconds, truncated.
        elapsed = (System.nanoTime() - start) / 1000000L;
        return received.toString("UTF-8");
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[256];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static class EchoServlet extends HttpServlet {
        @Override
        protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            if ("/reader".equals(request.getPathInfo())) {
                final Reader reader = request.getReader();
                final Writer writer = response.getWriter();
                final char[] buffer = new char[256];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } else {
                copy(request.getInputStream(), response.getOutputStream());
            }
        }
    }
}
