/*
 * Two-step contract: procRequest classifies a request and records the outcome as a status on the
 * context, and then responseIfNeeded writes the response for that status and returns whether it
 * wrote one.
 */
package com.dianping.alpaca.client.service;

import com.dianping.alpaca.client.FirewallRequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FirewallClientService {

    public void procRequest(HttpServletRequest request, FirewallRequestContext context) throws Exception;

    public boolean responseIfNeeded(HttpServletRequest request, HttpServletResponse response,
            FirewallRequestContext context) throws Exception;
}
