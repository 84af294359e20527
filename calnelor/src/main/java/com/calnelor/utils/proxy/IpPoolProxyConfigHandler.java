/*
 * Maintains two stores of proxies through static members: an in-process map of proxies known to
 * work and a Redis pool of every proxy added. getProxy walks the local map, re-validates each
 * entry, drops failures, and returns the first live one as a proxyIp/proxyPort map. When none is
 * live, or fewer than two remain after pruning, it reads the Redis pool. If that pool holds at
 * least IntConstant.FIVE entries, it asks IpPoolProxyConfigService to recover it. addIpPoolProxy
 * writes a proxy into the Redis pool under an "ip,port" key.
 */
package com.calnelor.utils.proxy;

import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.bean.enums.IntConstant;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.SpringContext;
import com.calnelor.utils.proxy.service.IpPoolProxyConfigService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.redisson.api.RBucket;

public class IpPoolProxyConfigHandler {

    //代理IP缓存池
    public static final String PROXY_IP_POOL_ALL_KEY = "job:ipproxy:pool:ip_cache_all";


    /**
     * Resolved from the Spring context during class initialization, so the context must be ready
     * before this class is first touched.
     */
    private static final IpPoolProxyConfigService ipPoolProxyConfigService = SpringContext.getBean(IpPoolProxyConfigService.class);

    private static final RedissonLock redissonLock = SpringContext.getBean(RedissonLock.class);

    //获取的所有有效ip存储列表
    public static ConcurrentHashMap<String, Map<String, String>> proxyIpSuccessList = new ConcurrentHashMap<>();


    private static Map<String, String>  getSuccessIpProxyMap(){
        //获取有效ip
        Iterator<String> iterator = proxyIpSuccessList.keySet().iterator();
        while (iterator.hasNext() ){
            String key = iterator.next();
            // A key without a comma throws here, and the exception leaves getProxy uncaught.
            String proxyIp = key.split(",")[0];
            String proxyPort = key.split(",")[1];
            // Each check is a live probe, so the cost grows with the number of dead entries ahead
            // of the first good one.
            if (ProxyIpFactory.validateProxy(proxyIp, proxyPort)) {
                XxlJobLogger.log("从代理IP池中取到有效ip：proxyIp:{},proxyPort:{}", proxyIp, proxyPort);
                Map<String, String> map = new HashMap<>();
                map.put("proxyIp", proxyIp);
                map.put("proxyPort", proxyPort);
                return map;
            }else{
                // Removing through the iterator is permitted on a ConcurrentHashMap key set and
                // prunes the entry for every later caller.
                iterator.remove();
            }
        }
        return null;
    }

    public static Map<String, String> getProxy(){
        XxlJobLogger.log("可用代理IP池中有效ip数量：{}",proxyIpSuccessList.size());
        Map<String, String> successIpProxyMap = getSuccessIpProxyMap();
        // Size is read after pruning. Example: two entries, the first dead and the second live,
        // leaves size 1, so recovery is considered even though a proxy is returned.
        if(successIpProxyMap == null || proxyIpSuccessList.size() < 2){
            RBucket<Map<String, Map<String, String>>> ipPoolRBucket = redissonLock.getRedissonManager().getRedisson().getBucket(PROXY_IP_POOL_ALL_KEY);
            Map<String, Map<String, String>> ipPoolMap = ipPoolRBucket.get();
            if(ipPoolMap != null && ipPoolMap.size() >= IntConstant.FIVE){//当ip池容量达标，回收代理ip
                XxlJobLogger.log("触发ip缓存池回收利用ipPoolMap:{}",ipPoolMap.size());
                // Runs before returning, but the returned value was chosen before recovery.
                ipPoolProxyConfigService.recoveryIpPool();
            }
        }
        return successIpProxyMap;
    }

    public static void addIpPoolProxy(Map<String, String> proxyMap){
        try {
            RBucket<Map<String, Map<String, String>>> ipPoolRBucket = redissonLock.getRedissonManager().getRedisson().getBucket(PROXY_IP_POOL_ALL_KEY);//代理ip池
            // The whole pool is loaded, changed and written back as one value.
            Map<String, Map<String, String>> ipPoolMap = ipPoolRBucket.get();
            if (ipPoolMap == null) {
                ipPoolMap = new HashMap<>();
                ipPoolRBucket.set(ipPoolMap);
            }
            // A null proxyMap throws here, before the check below, and is swallowed by the catch.
            String proxyIp = proxyMap.get("proxyIp");
            String proxyPort = proxyMap.get("proxyPort");

            XxlJobLogger.log("加入ip缓存池 ip:{},port:{}", proxyIp, proxyPort);

            if (proxyMap != null && ipPoolMap != null) {
                // Same "ip,port" key shape as proxyIpSuccessList.
                String key = proxyIp + "," + proxyPort;
                ipPoolMap.put(key, proxyMap);
                ipPoolRBucket.set(ipPoolMap);
            }
        }catch (Exception e){
            //忽略ip缓存池操作异常
            e.printStackTrace();
        }

    }

}
