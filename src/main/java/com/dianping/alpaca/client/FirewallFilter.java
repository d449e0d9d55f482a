/*
 * Servlet filter that, while the firewall switch is mounted, lets a firewall client service
 * inspect each HTTP request and answer it itself instead of the chain. init reads the host IPv4
 * address and the "cacheService" bean, registers the config singletons with the watch, and starts
 * a heartbeat scheduler and a push thread, which destroy stops. Blocked requests other than status
 * pages and validation codes are logged. If pushing is on, they are also queued as field maps that
 * request threads fill and the push thread drains. Any failure while filtering falls through to
 * the normal chain.
 */
package com.dianping.alpaca.client;

import com.dianping.alpaca.client.communication.BlockRequestPushTask;
import com.dianping.alpaca.client.communication.ClientHeartbeatTask;
import com.dianping.alpaca.client.config.PolicyConfig;
import com.dianping.alpaca.client.config.ResponseMessageConfig;
import com.dianping.alpaca.client.config.SwitchConfig;
import com.dianping.alpaca.client.queue.CircularQueue;
import com.dianping.alpaca.client.service.FirewallClientService;
import com.dianping.alpaca.client.service.FirewallClientServiceFactory;
import com.dianping.alpaca.common.config.CommonConfig;
import com.dianping.alpaca.common.config.ConfigurationWatch;
import com.dianping.alpaca.common.utils.IPUtils;
import com.dianping.alpaca.common.utils.MonitorUtils;
import com.dianping.avatar.cache.CacheService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class FirewallFilter implements Filter {
    private static final Logger log = Logger.getLogger(FirewallFilter.class);

    /**
     * Set in init. It stays null if init fails before the bean lookup, and doFilter then passes
     * every request straight through.
     */
    private CacheService cacheService;
    private ScheduledExecutorService executorService = null;
    private Thread pushRequestThread;
    /**
     * This host's first non-loopback IPv4 address, sent as "clientIP" in block events and
     * heartbeats.
     */
    private String ip;

    /**
     * Shared between request threads, which offer events, and the push thread, which polls them.
     * It is created with 2000 as its constructor argument.
     */
    private Queue<Map<String, String>> blockRequestQueue = new CircularQueue<Map<String, String>>(2000);

    /**
     * Stops the heartbeat executor, the push thread and the config watch that init started, so a
     * stopped or redeployed web app leaves no firewall thread behind.
     */
    @Override public void destroy() {
        if (executorService != null) {
            executorService.shutdown();
        }
        if (pushRequestThread != null) {
            pushRequestThread.interrupt();
        }
        ConfigurationWatch.getInstance().stop();
    }

    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests and an unmounted switch skip the firewall entirely.
        if (SwitchConfig.getInstance().mounted()
                && (request instanceof HttpServletRequest)
                && (response instanceof HttpServletResponse)) {
            if (cacheService != null) {
                try {
                    HttpServletRequest hRequest = (HttpServletRequest) request;
                    HttpServletResponse hResponse = (HttpServletResponse) response;
                    // create or get FirewallClientService
                    FirewallClientService clientService = FirewallClientServiceFactory.getFirewallClientService(cacheService, ip);
                    // analyze request
                    FirewallRequestContext context = new FirewallRequestContext(hRequest);
                    // The same context goes to both calls. When responseIfNeeded returns true, the
                    // request ends here without the chain.
                    clientService.procRequest(hRequest, context);
                    // response if needed
                    if (clientService.responseIfNeeded(hRequest, hResponse, context)) {
                        // Status-page and validation-code responses are not treated as block
                        // events, so they are neither logged nor pushed.
                        if (!FirewallRequestContext.Status.SHOWSTATUS.equals(context.getStatus()) && !FirewallRequestContext.Status.VALIDATECODE.equals(context.getStatus())) {
                            log.info("[alpaca-block-detail] status: " + context.getStatus().code() + " clientIP: " + (StringUtils.isBlank(context.getClientIP()) ? "empty ip" : context.getClientIP()) + " url: " + context.getRawUrl() + " alpacaIP: " + ip + " userAgent: " + context.getUserAgent() + " httpMethod: " + context.getHttpMethod());
                            if (SwitchConfig.getInstance().needPushBlockEvent()) {
                                Map<String, String> httpParams = new HashMap<String, String>();
                                httpParams.put("blockUrl", context.getRawUrl());
                                httpParams.put("status", Integer.toString(context.getStatus().code()));
                                // A blank requester IP is recorded as the literal "empty ip", so
                                // this field is never empty in logs or pushed events.
                                httpParams.put("blockIp", StringUtils.isBlank(context.getClientIP()) ? "empty ip" : context.getClientIP());
                                httpParams.put("userAgent", context.getUserAgent());
                                httpParams.put("httpMethod", context.getHttpMethod());
                                // "clientIP" carries this host's address, while the requester's
                                // address goes in "blockIp".
                                httpParams.put("clientIP", ip);
                                // A new formatter is built per event because SimpleDateFormat is
                                // not thread-safe and doFilter runs on many threads at once.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                httpParams.put("logTime", sdf.format(new Date()));
                                // add params to block request queue
                                blockRequestQueue.offer(httpParams);
                            }
                        }
                        // Skipping the chain means the protected resource is never reached once
                        // the firewall has answered.
                        return;
                    }
                } catch (Exception e) {
                    // Errors are only reported. Control then falls to the chain below, so a
                    // firewall failure lets the request through.
                    MonitorUtils.traceError("Exception occurs in FirewallFilter", e);
                }
            }
        }

        chain.doFilter(request, response);
    }

    @Override public void init(FilterConfig filterConfig) throws ServletException {
        try {
            // stop firewall first
            SwitchConfig.getInstance().stop();
            // load ip
            ip = IPUtils.getFirstNoLoopbackIP4Address();
            // load cache service
            WebApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(filterConfig.getServletContext());
            // getRequiredWebApplicationContext throws if no Spring context is attached. Like any
            // failure here, that lands in the catch, which leaves the switch off.
            cacheService = (CacheService)appContext.getBean("cacheService");
            // register config watch
            initConfigWatch();
            // start heartbeat task
            startHeartbeatTask();
            // start push block request task
            startPushRequestThread();
        } catch (Exception e) {
            // stop firewall
            SwitchConfig.getInstance().stop();
            MonitorUtils.traceError("Init FirewallFilter failed, stop it automatically", e);
        }
    }


    /**
     * Daemon thread so it does not keep the JVM alive; it loops until destroy interrupts it.
     */
    private void startPushRequestThread() {
        Thread t = new Thread(new BlockRequestPushTask(blockRequestQueue, ip));
        t.setDaemon(true);
        t.setName("Firewall push block request task");
        t.start();
        pushRequestThread = t;
    }
    
    private void startHeartbeatTask() {
        // Shuts down any earlier executor first, so a repeated init does not leave two heartbeat
        // schedulers running.
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("Firewall heartbeat task");

                return t;
            }
        });
        // The first heartbeat runs at once, then every getClientHeartbeatInterval seconds. The
        // factory's daemon thread does not hold the JVM open.
        executorService.scheduleAtFixedRate(new ClientHeartbeatTask(ip), 0, CommonConfig.getInstance().getClientHeartbeatInterval(), TimeUnit.SECONDS);
    }

    private void initConfigWatch() {
        ConfigurationWatch.getInstance().addWatchedConfig(SwitchConfig.getInstance());
        ConfigurationWatch.getInstance().addWatchedConfig(PolicyConfig.getInstance());
        ConfigurationWatch.getInstance().addWatchedConfig(ResponseMessageConfig.getInstance());
        ConfigurationWatch.getInstance().addWatchedConfig(CommonConfig.getInstance());

        // The switch turns on only when the watch both initialises and starts. start is not
        // attempted if init fails.
        if (ConfigurationWatch.getInstance().init() && ConfigurationWatch.getInstance().start()) {
            SwitchConfig.getInstance().start();
        } else {
            SwitchConfig.getInstance().stop();
        }
    }

}
