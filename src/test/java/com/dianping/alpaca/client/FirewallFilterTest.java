/*
 * Drives FirewallFilter end to end. startStandIn runs once: it starts FirewallServerStandIn and
 * points firewall.config at a temp file. Each test then calls startFilter, which rewrites that
 * file and initialises a fresh filter through a Spring servlet context. Requests go through send,
 * where a chain servlet writing APP shows whether the filter let them pass, while assertDenied
 * checks for a 403 page instead. Checks on server-side effects read serverLog, which captures
 * FirewallServerStandIn's log output, and poll it with awaitLog. All tests share the one settings
 * file and the one system property.
 */
package com.dianping.alpaca.client;

import com.dianping.avatar.cache.CacheService;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import standin.FirewallServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job through FirewallFilter, initialised as the web app does it, with its settings in a temp
 * file named by firewall.config and the stand-in server on a free loopback port.
 */
public class FirewallFilterTest {
    private static final String APP = "app page";
    /**
     * Collects every message FirewallServerStandIn logs, one per line, across all tests, so checks
     * search for text unique to their own request.
     */
    private static final StringWriter serverLog = new StringWriter();
    private static File settings;
    private static int serverPort;

    @BeforeClass
    public static void startStandIn() throws Exception {
        FirewallServerStandIn server = new FirewallServerStandIn(0);
        server.start();
        serverPort = server.getPort();
        // The %m%n layout leaves each line as the bare message, which lets
        // captchaAnswerLiftsTheRateBlockOnlyWhenRight cut the code off at the newline.
        Logger.getLogger(FirewallServerStandIn.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), serverLog));
        settings = File.createTempFile("firewall", ".properties");
        settings.deleteOnExit();
        // Must be set before any filter is initialised, since startFilter counts on the filter
        // reading its settings from the file this property names.
        System.setProperty("firewall.config", settings.getPath());
    }

    /**
     * Mounted and enabled, GET and POST accepted, the server on the stand-in; later lines win.
     */
    private static void writeSettings(String... lines) throws IOException {
        // Files.write truncates the file, so each call replaces all earlier settings rather than
        // adding to them; settingsChangesApplyWhileRunning depends on that.
        List<String> all = new ArrayList<String>(Arrays.asList("firewall.switch.mount=true", "firewall.switch.enable=true",
                "firewall.policy.acceptHttpMethod=[\"GET\",\"POST\"]", "firewall.common.serverRoot=http://127.0.0.1:" + serverPort,
                "firewall.common.externalValidateUrl=http://127.0.0.1:" + serverPort + "/captcha?ip="));
        all.addAll(Arrays.asList(lines));
        Files.write(settings.toPath(), all, StandardCharsets.UTF_8);
    }

    private static FirewallFilter startFilter(String... lines) throws Exception {
        writeSettings(lines);
        MockServletContext servletContext = new MockServletContext();
        StaticWebApplicationContext appContext = new StaticWebApplicationContext();
        appContext.setServletContext(servletContext);
        // Registered as cacheService, the bean name the web app gives its CacheService.
        appContext.getBeanFactory().registerSingleton("cacheService", new CacheService());
        appContext.refresh();
        // Stored under the standard root attribute so that code given only the servlet context can
        // find the application context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
        FirewallFilter filter = new FirewallFilter();
        // Each call builds a new filter from the settings just written; tests that need other
        // settings call startFilter again.
        filter.init(new MockFilterConfig(servletContext));
        return filter;
    }

    private static MockHttpServletRequest request(String method, String uri, String clientIP, String userAgent) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        if (clientIP != null) {
            request.addHeader("X-Forwarded-For", clientIP);
        }
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent);
        }
        return request;
    }

    private static MockHttpServletRequest get(String clientIP) {
        return request("GET", "/shop/1", clientIP, "Mozilla/5.0");
    }

    /**
     * The response, whose body is APP when the request reached the app.
     */
    private static MockHttpServletResponse send(FirewallFilter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain ends in a servlet writing APP, so the body shows whether the filter passed the
        // request on or answered it itself.
        filter.doFilter(request, response, new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write(APP);
            }
        }));
        return response;
    }

    private static String body(FirewallFilter filter, MockHttpServletRequest request) throws Exception {
        return send(filter, request).getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Denials are answered with 403 and a page; pageMark tells which page it was.
     */
    private static void assertDenied(FirewallFilter filter, MockHttpServletRequest request, String pageMark) throws Exception {
        MockHttpServletResponse response = send(filter, request);
        assertEquals(403, response.getStatus());
        assertTrue(response.getContentAsString(StandardCharsets.UTF_8).contains(pageMark));
    }

    private static void assertDenied(FirewallFilter filter, MockHttpServletRequest request) throws Exception {
        // The ordinary deny page has a textarea, which denyByHttpMethodFillsTheDenyPage shows
        // holds the client IP and user agent.
        assertDenied(filter, request, "<textarea");
    }

    private static void assertRateBlocked(FirewallFilter filter, MockHttpServletRequest request) throws Exception {
        // The rate-block page carries a form field named vode, the parameter the captcha answer is
        // posted back in.
        assertDenied(filter, request, "name=\"vode\"");
    }

    private static MockHttpServletRequest withVid(MockHttpServletRequest request, String vid) {
        request.setCookies(new Cookie("vid", vid));
        return request;
    }

    private static void awaitLog(StringWriter log, String text) throws InterruptedException {
        // Polls every 100 ms for about ten seconds, as the lines are written by the server's
        // handlers and can come after send returns; on failure the message shows the whole log.
        for (int i = 0; i < 100 && !log.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log + " lacks " + text, log.toString().contains(text));
    }

    @Test
    public void passThrough() throws Exception {
        // With mounting off, even an IP on the deny list reaches the app.
        FirewallFilter filter = startFilter("firewall.switch.mount=false", "firewall.policy.denyIPAddress=[\"198.51.100.7\"]");
        assertEquals(APP, body(filter, get("198.51.100.7")));

        filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]", "firewall.policy.acceptIPAddressPrefix=[\"198.51.100.\"]");
        assertEquals(APP, body(filter, get("203.0.113.1")));
        assertEquals(APP, body(filter, request("DELETE", "/shop/1", "198.51.100.7", null)));
    }

    @Test
    public void unreadableSettingsLeaveTheFilterStopped() throws Exception {
        // Points the filter at a file that does not exist; the filter then lets requests through,
        // even from the listed address.
        System.setProperty("firewall.config", settings.getPath() + ".missing");
        try {
            FirewallFilter filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]");
            assertEquals(APP, body(filter, get("198.51.100.7")));
        } finally {
            // Restored in finally because all tests share this property and would otherwise read
            // the missing file.
            System.setProperty("firewall.config", settings.getPath());
        }
    }

    @Test
    public void denyByHttpMethodFillsTheDenyPage() throws Exception {
        FirewallFilter filter = startFilter();
        // DELETE is outside the accepted GET and POST; the user agent holds markup so the page's
        // escaping can be checked.
        MockHttpServletRequest request = request("DELETE", "/shop/1", "203.0.113.1", "<b>x</b>");
        // The page shows the client IP, CRLF, then the user agent with < and > written as
        // entities, inside the textarea.
        assertDenied(filter, request, "203.0.113.1\r\n&lt;b&gt;x&lt;/b&gt;</textarea>");
        // A second request to the same filter; the page also shows the status code of the matched
        // rule in a sub element.
        assertTrue(body(filter, request).contains("<sub>" + FirewallRequestContext.Status.DENY_HTTPMETHOD.code() + "</sub>"));
    }

    @Test
    public void denyByUserAgent() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyUserAgent=[\"curl/7.1\"]", "firewall.policy.denyUserAgentPrefix=[\"python\"]",
                "firewall.policy.denyUserAgentContainAnd=[[\"java\",\"bot\"]]");
        // A blank user agent is denied even though no listed rule names it.
        assertDenied(filter, request("GET", "/shop/1", "203.0.113.1", " "));
        // Matching ignores case: CURL/7.1 hits the exact entry curl/7.1, and Python-urllib/3.11
        // hits the prefix python.
        assertDenied(filter, request("GET", "/shop/1", "203.0.113.1", "CURL/7.1"));
        assertDenied(filter, request("GET", "/shop/1", "203.0.113.1", "Python-urllib/3.11"));
        // The AND rule needs both words, found anywhere and in any order, with case ignored.
        assertDenied(filter, request("GET", "/shop/1", "203.0.113.1", "Bot based on Java/17"));
        // Passes: curl/7.12 is not exactly curl/7.1, and the text has java but no bot.
        assertEquals(APP, body(filter, request("GET", "/shop/1", "203.0.113.1", "curl/7.12 Java/17")));
    }

    @Test
    public void denyByClientIP() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]", "firewall.policy.denyIPAddressPrefix=[\"203.0.113.\"]");
        assertDenied(filter, get("198.51.100.7"));
        assertDenied(filter, get("203.0.113.99, 198.51.100.1"));
        MockHttpServletRequest noIP = get(null);
        // No header and an empty remote address leave no client IP, and such a request is denied.
        noIP.setRemoteAddr("");
        assertDenied(filter, noIP);
        assertEquals(APP, body(filter, get("198.51.100.70")));
    }

    @Test
    public void denyURLsWithoutVisitorId() throws Exception {
        // Requests to /shop/1 must carry a vid cookie under this entry; /home is not listed and
        // passes without one.
        FirewallFilter filter = startFilter("firewall.policy.denyNOVisitorIDURL=[\"/shop\"]");
        assertDenied(filter, get("203.0.113.1"));
        assertEquals(APP, body(filter, withVid(get("203.0.113.1"), "v1")));
        assertEquals(APP, body(filter, request("GET", "/home", "203.0.113.1", "Mozilla/5.0")));
    }

    @Test
    public void rateBlockByIPHoldsUntilItsExpiry() throws Exception {
        // Each key is an IP and each value its block's expiry in the yyyy-MM-dd HH:mm:ss form; the
        // first expiry lies ahead and blocks, the second is past and lets the request through.
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddressRate={\"203.0.113.5\":\"2099-01-01 00:00:00\",\"203.0.113.6\":\"2000-01-01 00:00:00\"}");
        assertRateBlocked(filter, get("203.0.113.5"));
        assertEquals(APP, body(filter, get("203.0.113.6")));
    }

    @Test
    public void rateBlockByIPAndVisitorId() throws Exception {
        String rates = "firewall.policy.denyIPAddressRate={\"203.0.113.7\":\"2099-01-01 00:00:00\"}";
        String vidRates = "firewall.policy.denyIPVidRate={\"203.0.113.7,v1\":\"2099-01-01 00:00:00\"}";
        // With blockByVid on, entries are keyed by IP and vid joined by a comma: v1 is blocked,
        // while v2 passes although its IP has an unexpired IP-only entry.
        FirewallFilter filter = startFilter("firewall.switch.blockByVid=true", rates, vidRates);
        assertRateBlocked(filter, withVid(get("203.0.113.7"), "v1"));
        assertEquals(APP, body(filter, withVid(get("203.0.113.7"), "v2")));

        // With it off, the IP-only entry applies and blocks whatever vid is sent.
        filter = startFilter("firewall.switch.blockByVid=false", rates, vidRates);
        assertRateBlocked(filter, withVid(get("203.0.113.7"), "v2"));
    }

    @Test
    public void statusPageAnswersOnlyThisHostAndTheServer() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]");
        String status = body(filter, request("GET", "/firewall/status", null, "curl/8"));
        assertTrue(status, status.contains("\"firewall.switch.enable\":true") && status.contains("\"firewall.policy.denyIPAddress\":[\"198.51.100.7\"]"));

        MockHttpServletRequest fromElsewhere = request("GET", "/firewall/status", null, "curl/8");
        // From another remote address, the filter does not answer the status path, and it reaches
        // the app like any page.
        fromElsewhere.setRemoteAddr("198.51.100.8");
        assertEquals(APP, body(filter, fromElsewhere));
    }

    @Test
    public void enableAndDisableTurnBlockingOnAndOff() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]");
        // The switch pages answer with the same JSON, so the new state of firewall.switch.enable
        // can be read from the body.
        assertTrue(body(filter, request("GET", "/firewall/disable", null, "curl/8")).contains("\"firewall.switch.enable\":false"));
        assertEquals(APP, body(filter, get("198.51.100.7")));
        assertTrue(body(filter, request("GET", "/firewall/enable", null, "curl/8")).contains("\"firewall.switch.enable\":true"));
        assertDenied(filter, get("198.51.100.7"));
    }

    @Test
    public void settingsChangesApplyWhileRunning() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddress=[\"198.51.100.7\"]");
        // The rewrite drops .7 and lists .8; the loop waits up to about ten seconds for the
        // running filter to take it up.
        writeSettings("firewall.policy.denyIPAddress=[\"198.51.100.8\"]");
        for (int i = 0; i < 100 && APP.equals(body(filter, get("198.51.100.8"))); i++) {
            Thread.sleep(100);
        }
        assertDenied(filter, get("198.51.100.8"));
        // The old entry is gone too, because the rewrite replaced the whole file.
        assertEquals(APP, body(filter, get("198.51.100.7")));
    }

    @Test
    public void customDenyPagesAndTheBuiltInOneBack() throws Exception {
        // In a custom page ${0} becomes the status code and ${1} the client IP, as the expected
        // body shows; PUT is not accepted, so the request is denied.
        FirewallFilter filter = startFilter("firewall.message.deny=<p>${0} ${1}</p>");
        assertEquals("<p>" + FirewallRequestContext.Status.DENY_HTTPMETHOD.code() + " 203.0.113.1</p>",
                body(filter, request("PUT", "/shop/1", "203.0.113.1", "Mozilla/5.0")));

        // A blank message falls back to the built-in page, recognised by the start of its
        // stylesheet.
        filter = startFilter("firewall.message.deny= ");
        assertTrue(body(filter, request("PUT", "/shop/1", "203.0.113.1", "Mozilla/5.0")).contains("<style type=\"text/css\">html{background:#f7f7f7;}"));
    }

    @Test
    public void validateCodeImageComesFromTheCaptchaService() throws Exception {
        FirewallFilter filter = startFilter();
        // The filter answers /deny.code itself with an image fetched from the captcha URL in the
        // settings.
        MockHttpServletResponse image = send(filter, request("GET", "/deny.code", "203.0.113.9", "Mozilla/5.0"));
        assertEquals("image/png", image.getContentType());
        // Bytes 1 to 3 of every PNG file spell PNG, as part of its signature.
        assertEquals("PNG", new String(image.getContentAsByteArray(), 1, 3, StandardCharsets.US_ASCII));
        // The captcha URL ends in ip=, and the log shows the client IP appended to it.
        awaitLog(serverLog, "/captcha ip=203.0.113.9 code=");
    }

    @Test
    public void blockEventsArePushedToTheServer() throws Exception {
        // pushBlockEvent is switched on so the denial below is reported to the server's
        // /blockEvent with the blocked IP.
        FirewallFilter filter = startFilter("firewall.switch.pushBlockEvent=true", "firewall.policy.denyIPAddress=[\"198.51.100.12\"]");
        assertDenied(filter, get("198.51.100.12"));
        awaitLog(serverLog, "blockIp=198.51.100.12");
    }

    private static Set<Thread> firewallThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts threads whose names start with "Firewall "; heartbeatsAreSentToTheServer
            // treats these as the filter's.
            if (t.getName().startsWith("Firewall ")) {
                threads.add(t);
            }
        }
        return threads;
    }

    @Test
    public void heartbeatsAreSentToTheServer() throws Exception {
        // Threads already running, for instance from filters started by earlier tests, are
        // recorded so that only this filter's new ones are checked.
        Set<Thread> running = firewallThreads();
        // TRUE in capitals still turns heartbeats on, and each heartbeat carries the client
        // version.
        FirewallFilter filter = startFilter("firewall.common.clientHeartbeatEnable=TRUE", "firewall.common.clientHeartbeatInterval=1");
        awaitLog(serverLog, "version=" + Version.getVersion());

        Set<Thread> started = firewallThreads();
        started.removeAll(running);
        // At least two new threads must appear, and each must end within five seconds of destroy.
        assertTrue(started.size() >= 2);
        filter.destroy();
        for (Thread t : started) {
            t.join(5000);
            assertFalse(t.getName() + " runs after destroy", t.isAlive());
        }
    }

    @Test
    public void captchaAnswerLiftsTheRateBlockOnlyWhenRight() throws Exception {
        FirewallFilter filter = startFilter("firewall.policy.denyIPAddressRate={\"203.0.113.9\":\"2099-01-01 00:00:00\"}");
        // One session serves the image and both answers, tying the posted code to the image it was
        // drawn for.
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest image = request("GET", "/deny.code", "203.0.113.9", "Mozilla/5.0");
        image.setSession(session);
        send(filter, image);
        // FirewallServerStandIn logs the code before sending the image, so once send returns the
        // line is already in serverLog; the code runs from after the last code= to the next
        // newline.
        String log = serverLog.toString();
        String code = log.substring(log.lastIndexOf("code=") + 5, log.indexOf('\n', log.lastIndexOf("code=")));
        StringBuilder answer = new StringBuilder();
        // The accepted answer is the code with each letter's case flipped, so a logged aBcD is
        // answered AbCd; codes hold letters only, so every character flips.
        for (char c : code.toCharArray()) {
            answer.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }

        MockHttpServletRequest wrong = request("POST", "/shop/1", "203.0.113.9", "Mozilla/5.0");
        wrong.setSession(session);
        // 0000 cannot match, since codes are made of letters alone; the IP stays blocked and gets
        // the rate-block page again.
        wrong.addParameter("vode", "0000");
        assertRateBlocked(filter, wrong);

        MockHttpServletRequest right = request("POST", "/shop/1", "203.0.113.9", "Mozilla/5.0");
        right.setSession(session);
        right.addParameter("vode", answer.toString());
        // A right answer redirects back to the requested URI with an empty body, tells the server
        // to release the IP, and lets the next plain GET through.
        MockHttpServletResponse response = send(filter, right);
        assertEquals(302, response.getStatus());
        assertEquals("/shop/1", response.getRedirectedUrl());
        assertEquals("", response.getContentAsString());
        awaitLog(serverLog, "releaseIP=203.0.113.9");
        assertEquals(APP, body(filter, get("203.0.113.9")));
    }
}
