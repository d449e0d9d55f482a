package com.dianping.alpaca.common.utils;

import com.dianping.alpaca.common.config.CommonConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests between this client and the firewall server.
 */
public class FirewallRequestUtils {

    /**
     * Applied to connect and to read separately, so one call can take up to ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * POSTs the params form-encoded (UTF-8, a null value sent empty) to root + uri and returns the
     * response body; a failed request throws.
     */
    public static String sendFirewallHttpRequest(Map<String, String> params, String uri, String root, String ip) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(root + uri).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is written and closed before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // HttpURLConnection throws here for a status of 400 or more.
        try (InputStream in = conn.getInputStream()) {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        }
    }

    /**
     * True when the request comes from this host's ip (the client's own request) or from the host
     * of the server root (the server's request).
     */
    public static boolean isFirewallRequest(HttpServletRequest request, String ip, String rawUrl) {
        String remoteAddr = request.getRemoteAddr();
        if (remoteAddr == null) {
            return false;
        }
        if (remoteAddr.equals(ip)) {
            return true;
        }
        try {
            // The server host is resolved on every call. A lookup failure is logged and gives
            // false.
            String serverHost = new URL(CommonConfig.getInstance().getServerRoot()).getHost();
            return remoteAddr.equals(InetAddress.getByName(serverHost).getHostAddress());
        } catch (Exception e) {
            MonitorUtils.traceError("Resolve firewall server address failed, url: " + rawUrl, e);
            return false;
        }
    }
}
