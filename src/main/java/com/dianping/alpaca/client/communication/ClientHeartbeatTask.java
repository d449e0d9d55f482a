/*
 * Sends one heartbeat per scheduled run. When heartbeats are enabled in the common config, it
 * sends this host's IP, the client version and whether the firewall switch is enabled to the
 * server heartbeat URL, then logs the reply. Exceptions are caught inside run, so a failed send is
 * only reported and the fixed-rate schedule keeps firing.
 */
package com.dianping.alpaca.client.communication;

import com.dianping.alpaca.client.Version;
import com.dianping.alpaca.client.config.SwitchConfig;
import com.dianping.alpaca.common.config.CommonConfig;
import com.dianping.alpaca.common.utils.FirewallRequestUtils;
import com.dianping.alpaca.common.utils.MonitorUtils;

import java.util.HashMap;
import java.util.Map;

public class ClientHeartbeatTask implements Runnable {

    private String ip;

    public ClientHeartbeatTask(String ip) {
        this.ip = ip;
    }

    @Override
    public void run() {
        try {
            // The flag is read on every run, so turning heartbeats off or on in config takes
            // effect at the next tick without restarting the task.
            if (CommonConfig.getInstance().isClientHeartbeatEnable()) {
                Map<String, String> httpParams = new HashMap<String, String>();

                httpParams.put("clientIP", ip);
                httpParams.put("version", Version.getVersion());
                httpParams.put("enable", Boolean.toString(SwitchConfig.getInstance().isEnabled()));

                String responseMessage = FirewallRequestUtils.sendFirewallHttpRequest(httpParams, CommonConfig
                        .getInstance().getServerHeartbeatUrl(), CommonConfig.getInstance().getServerRoot(), ip);
                MonitorUtils.logInfo("Firewall heartbeat sent. Response: " + responseMessage);
            }
        } catch (Exception e) {
            MonitorUtils.traceError("ClientHeartbeatTask failed.");
        }
    }

}
