/*
 * Captures, once per HTTP request, the fields the firewall checks: path, client IP, method,
 * User-Agent and the "vid" cookie value. The constructor reads all of them, and they are fixed
 * after it. Only the status changes later, through setStatus, and it stays null until something
 * sets it.
 */
package com.dianping.alpaca.client;

import com.dianping.alpaca.common.utils.StringUtils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * What the firewall reads of one request, and the status it settles on.
 */
public class FirewallRequestContext {

    /**
     * Name of the cookie that holds the visitor id.
     */
    public static final String VISITOR_ID_COOKIE = "vid";

    /**
     * Codes 0 to 3 are the outcomes that are not denials, and each DENY_ value has its own code
     * from 11 to 16.
     */
    public enum Status {
        SUCCESS(0), PASS(1), SHOWSTATUS(2), VALIDATECODE(3),
        DENY_HTTPMETHOD(11), DENY_IP(12), DENY_USERAGENT(13), DENY_NOVID(14), DENY_IPRATE(15), DENY_IPVIDRATE(16);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    private final String rawUrl;
    private final String clientIP;
    private final String httpMethod;
    private final String userAgent;
    private String visitId;
    private Status status;

    /**
     * The client IP is the first address of X-Forwarded-For when the request has one, else the
     * remote address.
     */
    public FirewallRequestContext(HttpServletRequest request) {
        rawUrl = request.getRequestURI();
        String forwardedFor = request.getHeader("X-Forwarded-For");
        clientIP = StringUtils.isBlank(forwardedFor) ? request.getRemoteAddr() : forwardedFor.split(",")[0].trim();
        httpMethod = request.getMethod();
        userAgent = request.getHeader("User-Agent");
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // With several "vid" cookies the last one wins; with none, visitId stays null.
                if (VISITOR_ID_COOKIE.equals(cookie.getName())) {
                    visitId = cookie.getValue();
                }
            }
        }
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVisitId() {
        return visitId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
