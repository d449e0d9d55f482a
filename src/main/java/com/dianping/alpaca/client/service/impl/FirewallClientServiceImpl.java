/*
 * Applies the filter rules to servlet requests in two calls made on the same context. procRequest
 * first sets the status to SUCCESS and then replaces it for an internal status, enable or disable
 * request, for the validate-code URL, or for a deny rule from PolicyConfig, with the deny rules
 * running only while SwitchConfig allows blocking. responseIfNeeded then turns that status into a
 * reply: a serialized config dump, a captcha image fetched from an external service, or a 403
 * message. cacheService carries each session's captcha code from the image request to the later
 * submission, where a correct code lifts a rate block both locally and on the server.
 */
package com.dianping.alpaca.client.service.impl;

import com.dianping.alpaca.client.FirewallRequestContext;
import com.dianping.alpaca.client.FirewallRequestContext.Status;
import com.dianping.alpaca.client.config.PolicyConfig;
import com.dianping.alpaca.client.config.ResponseMessageConfig;
import com.dianping.alpaca.client.config.SwitchConfig;
import com.dianping.alpaca.client.service.FirewallClientService;
import com.dianping.alpaca.common.bo.Pair;
import com.dianping.alpaca.common.config.CommonConfig;
import com.dianping.alpaca.common.utils.CollectionUtils;
import com.dianping.alpaca.common.utils.FirewallRequestUtils;
import com.dianping.alpaca.common.utils.IOUtils;
import com.dianping.alpaca.common.utils.MonitorUtils;
import com.dianping.alpaca.common.utils.SerializationUtils;
import com.dianping.alpaca.common.utils.StringUtils;
import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FirewallClientServiceImpl implements FirewallClientService {
	
	private final static String cacheKeyCategory = "oValidateCode";

	private CacheService cacheService;
	
	/**
	 * This host's address; it is used to recognise internal firewall requests and is sent as
	 * clientIP when asking the server for a release.
	 */
	private String ip;
	
	public FirewallClientServiceImpl(CacheService cacheService, String ip) {
		this.cacheService = cacheService;
		this.ip = ip;
	}
	
	@Override
	public void procRequest(HttpServletRequest request, FirewallRequestContext context) throws Exception {
		if (context == null || request == null) {
			return;
		}

		try {
			String rawUrl = context.getRawUrl();
			String clientIP = context.getClientIP();
			String httpMethod = context.getHttpMethod();
			String userAgent = context.getUserAgent();
			// Serves as the default, which any check below may replace; a request that stays
			// SUCCESS falls to the default case in responseIfNeeded and gets no reply from the
			// filter.
			context.setStatus(Status.SUCCESS);
	
			// Runs before the block switch is checked, so the status, enable and disable URLs keep
			// working while blocking is off.
			if (handleInternalRequestIfNeeded(request, context, rawUrl)) {
				return;
			}

			if (CommonConfig.getInstance().getClientValidateCodeUrl().equals(rawUrl)) {
				context.setStatus(Status.VALIDATECODE);
				return;
			}
	
			handleBlockRequestIfNeeded(context, clientIP, httpMethod, userAgent);
		} catch (Exception e) {
			MonitorUtils.traceError("Exception occurs in procRequest", e);
			throw e;
		}
	}
	
	/*
	 * check if request match any defined deny policy.
	 */
    private void handleBlockRequestIfNeeded(FirewallRequestContext context, String clientIP, String httpMethod, String userAgent) {
        // With blocking off, the status stays SUCCESS and no deny rule is evaluated.
        if (!SwitchConfig.getInstance().blockFunctionEnabled()) {
            return;
        }

        PolicyConfig policyConfig = PolicyConfig.getInstance();

        // check if in white list
        if (CollectionUtils.startWithIgnoreCaseContains(clientIP, policyConfig.getAcceptIPAddressPrefix())) {
            context.setStatus(Status.PASS);
            return;
        }

        // Http Method
        if (!CollectionUtils.ignoreCaseContains(httpMethod, policyConfig.getAcceptHttpMethod())) {
            context.setStatus(Status.DENY_HTTPMETHOD);
            return;
        }

        // User-Agent
        if (StringUtils.isBlank(userAgent)) {
            context.setStatus(Status.DENY_USERAGENT);
            return;
        }
        if (CollectionUtils.ignoreCaseContains(userAgent, policyConfig.getDenyUserAgent())
                || CollectionUtils.startWithIgnoreCaseContains(userAgent, policyConfig.getDenyUserAgentPrefix())
                || CollectionUtils.ignoreCaseContainAll(userAgent, policyConfig.getDenyUserAgentContainAnd())){
            context.setStatus(Status.DENY_USERAGENT);
            return;
        }

        // check if in black list
        if (StringUtils.isBlank(clientIP) || CollectionUtils.contains(clientIP, policyConfig.getDenyIPAddress())
                || CollectionUtils.startWithIgnoreCaseContains(clientIP, policyConfig.getDenyIPAddressPrefix())) {
            context.setStatus(Status.DENY_IP);
            return;
        }

        // Which rate rule applies depends on whether the request carries a visit id.
        if (StringUtils.isBlank(context.getVisitId())) {
            // No vid
            if (context.getRawUrl() != null && !CollectionUtils.isEmpty(policyConfig.getDenyNOVisitorIDURL())) {
                if (CollectionUtils.startWithIgnoreCaseContains(context.getRawUrl(), policyConfig.getDenyNOVisitorIDURL())) {
                    context.setStatus(Status.DENY_NOVID);
                    return;
                }
            }
            if (!CollectionUtils.isEmpty(policyConfig.getDenyIPAddressRate())) {
                // The map value is the expiry time: a block holds only while that time lies in the
                // future, and an expired entry is ignored but not removed here.
                Date denyExpireDate = policyConfig.getDenyIPAddressRate().get(clientIP);
                if (denyExpireDate != null && denyExpireDate.after(new Date())) {
                    context.setStatus(Status.DENY_IPRATE);
                    return;
                }
            }
        } else {
            // With blockByVid on, a request that has a visit id is limited by its (IP, visit id)
            // pair rather than by IP alone; with it off, the same IP rate rule as in the no-vid
            // case applies.
            if (SwitchConfig.getInstance().blockByVid()) {
                // ip and vid limit
                if (!CollectionUtils.isEmpty(policyConfig.getDenyIPVidRate())) {
                    Date denyExpireDate = policyConfig.getDenyIPVidRate().get(new Pair(clientIP, context.getVisitId()));
                    if (denyExpireDate != null && context.getRawUrl() != null && denyExpireDate.after(new Date())) {
                        context.setStatus(Status.DENY_IPVIDRATE);
                        return;
                    }
                }
            }else{
                if (!CollectionUtils.isEmpty(policyConfig.getDenyIPAddressRate())) {
                    Date denyExpireDate = policyConfig.getDenyIPAddressRate().get(clientIP);
                    if (denyExpireDate != null && denyExpireDate.after(new Date())) {
                        context.setStatus(Status.DENY_IPRATE);
                        return;
                    }
                }
            }
        }
    }
    
	/*
	 * check if request is the server request or the client self request.
	 */
	private boolean handleInternalRequestIfNeeded(HttpServletRequest request, FirewallRequestContext context, String rawUrl) {
		// The status, enable and disable URLs act only when isFirewallRequest accepts the request;
		// any other request for those URLs falls through to the normal checks.
		if (FirewallRequestUtils.isFirewallRequest(request, ip, rawUrl)) {
            if (CommonConfig.getInstance().getClientStatusUrl().equals(rawUrl)) {
				context.setStatus(Status.SHOWSTATUS);
				return true;
			} else if (CommonConfig.getInstance().getClientEnableUrl().equals(rawUrl)) {
				// Flips the shared switch, so the change affects later requests on every thread,
				// not only this one.
				SwitchConfig.getInstance().enable();
				context.setStatus(Status.SHOWSTATUS);
				return true;
			} else if (CommonConfig.getInstance().getClientDisableUrl().equals(rawUrl)) {
				SwitchConfig.getInstance().disable();
				context.setStatus(Status.SHOWSTATUS);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rate denials first check a submitted validation code; both rate cases write the deny rate
	 * message unless a right code was redirected, and return true through the final statement.
	 */
	@Override
	public boolean responseIfNeeded(HttpServletRequest request, HttpServletResponse response, 
			FirewallRequestContext context) throws Exception {
		// A null status means procRequest did not run or had nothing to record, so nothing is
		// written.
		if (context == null || context.getStatus() == null) {
			return false;
		}

		try {
			switch (context.getStatus()) {
				case SHOWSTATUS:
					responseStatus(response);
					return true;
				case VALIDATECODE:
					responseValidateCode(request, response, context);
					return true;
				case DENY_HTTPMETHOD:
				case DENY_IP:
				case DENY_USERAGENT:
				case DENY_NOVID:
					responseDenyMessage(response, context);
					return true;
				case DENY_IPRATE:
				case DENY_IPVIDRATE:
				    // A correct code clears the local IP block, asks the server to release it and
				    // redirects; only otherwise is the 403 rate message written.
				    if (!checkValidateCode(request, response, context)) {
				    	responseDenyRateMessage(response, context);
				    }
					// The break reaches the final return true, so a rate denial is always reported
					// as handled, whether the reply was a redirect or the 403 message.
					break;
				default:
					return false;
			}
		} catch (Exception e) {
			MonitorUtils.traceError("responseIfNeeded failed.", e);
			throw e;
		}
		return true;
	}
	
	/*
	 * print status message
	 */
	private void responseStatus(HttpServletResponse response) {
		try {
			Map<String, Object> stats = dumpStatus();
			// A failure here is only traced, so the caller still receives true even if nothing was
			// written.
			response.getOutputStream().write(SerializationUtils.serialize(stats).getBytes());
			response.getOutputStream().flush();
		} catch (Exception e) {
			MonitorUtils.traceError("Handle get status request failed.", e);
		}
	}
	
	/*
	 * handle get validate code request.
	 */
	private void responseValidateCode(HttpServletRequest request, HttpServletResponse response, FirewallRequestContext context) {
		URLConnection rconn = null;
		try {
			// The client IP is appended directly to the configured validate URL.
			URL url = new URL(CommonConfig.getInstance().getExternalValidateUrl() + context.getClientIP());
            rconn = url.openConnection();
            rconn.setRequestProperty("Referer", request.getHeader("Referer"));
            // getSession() creates a session when none exists, so the code is cached under a
            // session the client can return with.
            String sessionId = request.getSession().getId();
            if (StringUtils.isBlank(sessionId)) {
            	return;
            }
            // The captcha code arrives in the "Captcha" response header; if it is blank, nothing
            // is cached and no image is written.
            String code = rconn.getHeaderField("Captcha");
            if (StringUtils.isBlank(code)) {
            	return;
            }
            // The code is stored lowercased per session so a later request in the same session can
            // be checked against it in any case.
            cacheService.add(getValidateCodeCacheKey(sessionId), code.trim().toLowerCase());

            // print image content
            response.setHeader("Cache-Control", "must-revalidate, no-cache, private");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "-1");
            response.setContentType("image/png");
            response.getOutputStream().write(IOUtils.toByteArray(rconn.getInputStream()));
		} catch (Exception e) {
			MonitorUtils.traceError("Get validate code failed, cause: ", e);
		} finally {
			// Releases the connection on every path, the early returns included.
			if (rconn instanceof HttpURLConnection) {
				((HttpURLConnection) rconn).disconnect();
			}
		}
	}
	
	private CacheKey getValidateCodeCacheKey(String sessionId) {
		// Keys are built from the category and the session id suffixed with "_alpaca", giving one
		// stored code per session.
		return new CacheKey(cacheKeyCategory, new Object[]{ sessionId + "_alpaca" });
	}
	
	/*
	 * print deny message
	 */
	private void responseDenyMessage(HttpServletResponse response, FirewallRequestContext context) {
		try {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			// Client IP and user agent come from the request, so they are HTML-escaped before they
			// are put into the message template, together with the status code.
			String responseMessage = StringUtils.format(ResponseMessageConfig.getInstance().getDenyMessage(),
					context.getStatus().code(), escapeHtml(context.getClientIP()), escapeHtml(context.getUserAgent()));
			response.getOutputStream().write(responseMessage.getBytes());
			response.getOutputStream().flush();
		} catch (Exception e) {
			MonitorUtils.traceError("Handle responseDenyMessage request failed.", e);
		}
	}
	
	/*
	 * returns true when a right code was redirected to the page it asked for.
	 */
	private boolean checkValidateCode(HttpServletRequest request, HttpServletResponse response, FirewallRequestContext context) {
    	String validateCode = request.getParameter("vode");
    	if (isMatchValidateCode(request, validateCode)) {
    		// Only the IP-rate entry is removed locally; the visit id is passed to the server
    		// through releaseBlock.
    		PolicyConfig.getInstance().getDenyIPAddressRate().remove(context.getClientIP());
			try {
				releaseBlock(context.getClientIP(), context.getVisitId());
				// If the redirect throws, the method returns false and the caller writes the 403
				// rate message instead.
				response.sendRedirect(context.getRawUrl());
				return true;
			} catch (IOException e) {
				MonitorUtils.traceError("checkValidateCode failed.", e);
			}
    	}
    	return false;
	}

	/*
	 * ask the server to release the block, retrying up to 3 times
	 */
	private void releaseBlock(String releaseIp, String vid) {
		// Makes at most three attempts (retryTimes 0, 1 and 2): a reply other than "ok" and an
		// exception each use up one attempt, and the first "ok" returns.
		int retryTimes = 0;
		while (retryTimes++ < 3) {
			try {
				Map<String, String> httpParams = new HashMap<String, String>();
	    		httpParams.put("releaseIP", releaseIp);
	    		httpParams.put("clientIP", ip);
                if (!StringUtils.isBlank(vid)) {
                    httpParams.put("vid", vid);
                }
				String responseMessage = FirewallRequestUtils.sendFirewallHttpRequest(httpParams,
						CommonConfig.getInstance().getServerReleaseUrl(), CommonConfig.getInstance().getServerRoot(), ip);
				if (!"ok".equals(responseMessage)) {
					continue;
				}
				return;
			} catch (Exception e) {
				MonitorUtils.traceError("Release server block failed.", e);
			}
		}
		// Reached only when none of the three attempts got "ok".
		MonitorUtils.traceError("Release server block failed after retry 3 times.");
	}
	
	/*
	 * check if validate code right
	 */
	private boolean isMatchValidateCode(HttpServletRequest request, String validateCode) {
        if (StringUtils.isBlank(validateCode)) {
            return false;
        }
        // A session created by this call has no cached code, so the match then fails.
        String sessionId = request.getSession().getId();
        if (StringUtils.isBlank(sessionId)) {
            return false;
        }

        // Both the submitted code and the stored one are lowercase, so the code matches in any case.
        if (validateCode.toLowerCase().equals(cacheService.get(getValidateCodeCacheKey(sessionId)))) {
            return true;
        }
        return false;
	}
	
	/*
	 * print deny message by rate limit.
	 */
	private void responseDenyRateMessage(HttpServletResponse response, FirewallRequestContext context) {
		try {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			// Only the escaped client IP is filled into the rate message.
			String responseMessage = StringUtils.format(ResponseMessageConfig.getInstance().getDenyRateMessage(), escapeHtml(context.getClientIP()));
			response.getOutputStream().write(responseMessage.getBytes());
			response.getOutputStream().flush();
		} catch (Exception e) {
			MonitorUtils.traceError("Handle responseDenyRateMessage request failed.", e);
		}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, and a null value passes through as
	 * null; for example, <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * collect config status
	 */
	private Map<String, Object> dumpStatus() {
		
		// Each config singleton adds its entries to this one map, so a later dump overwrites any
		// key that an earlier one already set.
		Map<String, Object> statsInfo = new HashMap<String, Object>();
		SwitchConfig.getInstance().dump(statsInfo);
		PolicyConfig.getInstance().dump(statsInfo);
		ResponseMessageConfig.getInstance().dump(statsInfo);
		return statsInfo;
	}
}
