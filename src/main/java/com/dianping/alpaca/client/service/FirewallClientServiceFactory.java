/*
 * Lazily builds one shared service instance; the method is synchronized so that concurrent first
 * calls build only one. Once the instance exists, the arguments of later calls are ignored.
 */
package com.dianping.alpaca.client.service;

import com.dianping.alpaca.client.service.impl.FirewallClientServiceImpl;
import com.dianping.avatar.cache.CacheService;

public class FirewallClientServiceFactory {

    private static FirewallClientService service;

    public synchronized static FirewallClientService getFirewallClientService(CacheService cacheService, String ip) {
        if (service == null) {
            service = new FirewallClientServiceImpl(cacheService, ip);
        }
        return service;
    }
}
