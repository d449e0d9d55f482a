package com.dianping.alpaca.client.communication;

import com.dianping.alpaca.common.config.CommonConfig;
import com.dianping.alpaca.common.utils.FirewallRequestUtils;
import com.dianping.alpaca.common.utils.MonitorUtils;

import java.util.Map;
import java.util.Queue;

/**
 * Drains the block-event queue until interrupted, sending one event per poll to the server's
 * block-event URL.
 */
public class BlockRequestPushTask implements Runnable {
    private Queue<Map<String, String>> queue;
    private String ip;

    public BlockRequestPushTask(Queue<Map<String, String>> queue, String ip) {
        this.queue = queue;
        this.ip = ip;
    }

    @Override
    public void run() {
        while (true) {
            try {
                boolean needSleep = true;
                // The isEmpty check and poll are separate, so a null poll is still handled and
                // treated as idle.
                if (!queue.isEmpty()) {
                    Map<String, String> httpParams = queue.poll();
                    if (httpParams != null) {
                        needSleep = false;
                        FirewallRequestUtils.sendFirewallHttpRequest(httpParams, CommonConfig.getInstance().getServerBlockEventUrl(), CommonConfig.getInstance()
                                .getServerRoot(), ip);

                        try {
                            // A short pause between sends spaces out requests while the queue is
                            // non-empty.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                if (needSleep) {
                    try {
                        // Waits a second when idle instead of spinning; an interrupt ends the
                        // thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (Exception e) {
                // Catches per iteration so one failed send does not end the loop; the event is
                // already dequeued and is lost, and the cause is logged.
                MonitorUtils.traceError("BlockRequestPushTask failed.", e);
            }
        }
    }

}
