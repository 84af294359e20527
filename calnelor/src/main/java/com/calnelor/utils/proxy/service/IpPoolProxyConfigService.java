/*
 * Recycles proxy IPs cached in a shared Redis bucket. recoveryIpPool hands the work to a
 * single-thread pool and takes a distributed lock. Inside the lock it drops entries whose
 * offMinutes exceeds their expire value, validates the rest, adds live ones to
 * IpPoolProxyConfigHandler.proxyIpSuccessList, then writes the pruned map back. mapCopy supplies
 * the snapshot that the loop iterates over while removing from the original map. Every step is
 * logged to a file under /ippoolproxy/.
 */
package com.calnelor.utils.proxy.service;

import com.calnelor.bean.enums.IntConstant;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.FileUtil;
import com.calnelor.utils.proxy.IpPoolProxyConfigHandler;
import com.calnelor.utils.proxy.ProxyIpFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.redisson.api.RBucket;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IpPoolProxyConfigService {
    @Autowired
    RedissonLock redissonLock;

    private static final String LOCK_RECOVERY_IP_POOL_KEY = "job:ipproxy:pool:lock_recovery_ip_pool";

    //线程池
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());

    public void saveFileLog(String appendLogPattern, Object... appendLogArguments) {
        FileUtil.saveFileLog("/ippoolproxy/", appendLogPattern, appendLogArguments);
    }

    /**
     * Puts every entry of paramsMap into the caller's resultMap and turns null values into empty
     * strings. A null paramsMap leaves resultMap unchanged.
     */
    public static void mapCopy(Map paramsMap, Map resultMap) {
        if (resultMap == null) {
            resultMap = new HashMap();
        }
        if (paramsMap == null) {
            return;
        }
        for (Iterator it = paramsMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            Object val = paramsMap.get(key) != null ? paramsMap.get(key) : "";
            resultMap.put(key, val);
        }
    }

    public void recoveryIpPool() {
        threadPool.execute(() ->{
            saveFileLog("------缓存代理ip池回收利用执行开始-------");
            saveFileLog("+++++++++++++++++可用ip数proxyIpSuccessList.size:{}",IpPoolProxyConfigHandler.proxyIpSuccessList.keySet().size());
            // The lock is taken inside the task, so concurrent instances sharing Redis cannot
            // rewrite the bucket at the same time; a failed acquire just logs and skips the run.
            boolean lock = redissonLock.lock(LOCK_RECOVERY_IP_POOL_KEY, IntConstant.SIXTY);
            try {
                if (lock) {
                    saveFileLog("------缓存代理ip池回收利用加锁成功lock：{},key：{}-------",lock,LOCK_RECOVERY_IP_POOL_KEY);
                    RBucket<Map<String, Map<String, String>>> ipPoolRBucket = redissonLock.getRedissonManager().getRedisson().getBucket(IpPoolProxyConfigHandler.PROXY_IP_POOL_ALL_KEY);
                    Map<String, Map<String, String>> ipPoolMap = ipPoolRBucket.get();
                    saveFileLog("------缓存代理ip池ipPoolMap：{}-------",ipPoolMap == null ? 0 : ipPoolMap.size());
                    Map<String, Map<String, String>> ipPoolMapCopy = new HashMap<>();
                    // Iterating the copy's keys lets ipPoolMap.remove run inside the loop without
                    // a ConcurrentModificationException on the iterator.
                    mapCopy(ipPoolMap, ipPoolMapCopy);
                    if (ipPoolMap != null && ipPoolMap.size() >= IntConstant.FIVE) {
                        // keys have the form "ip,port"
                        Iterator<String> iterator = ipPoolMapCopy.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String proxyIp = key.split(",")[0];
                            String proxyPort = key.split(",")[1];
                            Map<String, String> proxyIpMap = ipPoolMap.get(key);
                            String expire = proxyIpMap.get("expire");
                            String createTime = proxyIpMap.get("createTime");
                            Date date = DateUtils.stringToDate(createTime, DateUtils.NOW_TIME_PATTERN);
                            long offMinutes = DateUtils.getOffMinutes(System.currentTimeMillis(), date.getTime());
                            // Strictly greater: with expire "30", an offMinutes of 30 keeps the
                            // entry and 31 removes it. A non-numeric expire throws
                            // NumberFormatException, so the bucket is not rewritten.
                            if (offMinutes > Integer.valueOf(expire)) {
                                saveFileLog("删除可用时间已过期的ip，ip:{},expire:{},createTime:{}",key,expire,createTime);
                                ipPoolMap.remove(key);
                            } else {
                                saveFileLog("未过期ip:{}",key);
                                // Unexpired entries stay in ipPoolMap whether or not validation
                                // passes; only proxies that pass are added to the in-memory
                                // success list.
                                if(ProxyIpFactory.validateProxy(proxyIp,proxyPort)){
                                    saveFileLog("未过期可用ip:{},expire:{},createTime:{}",key,expire,createTime);
                                    IpPoolProxyConfigHandler.proxyIpSuccessList.put(key, proxyIpMap);
                                    saveFileLog("-------------------------proxyIpSuccessList.size:{}",IpPoolProxyConfigHandler.proxyIpSuccessList.keySet().size());
                                }
                            }
                        }
                        ipPoolMapCopy.clear();
                        // The bucket is deleted and then set, so Redis ends up holding only the
                        // entries that survived the expiry check.
                        ipPoolRBucket.delete();
                        ipPoolRBucket.set(ipPoolMap);
                    }
                }else{
                    saveFileLog("------缓存代理ip池回收利用加锁失败lock：{},key：{}-------",lock,LOCK_RECOVERY_IP_POOL_KEY);
                }
                saveFileLog("------缓存代理ip池回收利用执行结束-------");
                saveFileLog("------回收可用代理ip数量:{}", IpPoolProxyConfigHandler.proxyIpSuccessList.keySet().size());
            } catch (Exception e) {
                saveFileLog("------缓存代理ip池回收利用执行异常-------e:{}",ExceptionUtils.getStackTrace(e));
            } finally {
                // The lock is released only when it was acquired, so a run that failed to lock
                // never frees another holder's lock.
                if (lock) {
                    redissonLock.release(LOCK_RECOVERY_IP_POOL_KEY);
                    saveFileLog("------缓存代理ip池回收利用释放锁lock：{},key：{}-------",lock,LOCK_RECOVERY_IP_POOL_KEY);
                }
            }
        });
    }

}
