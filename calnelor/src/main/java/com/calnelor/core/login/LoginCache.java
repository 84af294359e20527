/*
 * Caches a login token per market account id in Redis and coordinates logins so that one caller
 * logs in while the others reuse its token. login takes a Redis lock and runs the account's login.
 * When the context map holds the token under DCS_TOKEN_MAP_KEY_ plus the account id, login stores
 * it with addCacheToken. A caller that fails to get the lock polls until it is released, reads the
 * token through getCacheToken, and has the login system build a WebClient from that token.
 */
package com.calnelor.core.login;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.account.AbstractLoginSys;
import com.calnelor.account.domain.AccountTemplateDO;
import com.calnelor.apollo.utils.ErrorUtil;
import com.calnelor.core.enums.IntConstant;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.SpringContext;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.redisson.api.RBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginCache {
    private static final Logger log = LoggerFactory.getLogger(LoginCache.class);

    /**
     * Resolved once at class initialisation; both the token buckets and the login lock go through
     * it.
     */
    private static final RedissonLock redissonLock = SpringContext.getBean(RedissonLock.class);

    private LoginCache(){}

    private static volatile LoginCache instance = null;

    public static LoginCache getInstance(){
        if(instance == null){
            synchronized (LoginCache.class){
                if(instance == null){
                    instance = new LoginCache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取登录Token缓存
     */
    public LoginTokenInfo getCacheToken(String tokenKey){
        try {

            // This takes the lock that login() also holds for the same account id; the lock result
            // is ignored, and the finally below releases it when this thread holds it.
            redissonLock.lock("dcs:common:login:lock:" + tokenKey, IntConstant.HUNDRED);
            RBucket<LoginTokenInfo> tokenRb = redissonLock.getRedissonManager().getRedisson().getBucket("dcs:login:cache:login:token:" + tokenKey);
            if (null == tokenRb) {
                return null;
            } else {
                // Null when no token was stored or its expiry has passed.
                return tokenRb.get();
            }
        }catch (Exception e){
            log.error(ErrorUtil.getStackMsg(e));
            return null;
        }finally {
            redissonLock.release("dcs:common:login:lock:" + tokenKey);
        }
    }

    /**
     * 写入登录Token缓存
     */
    public void addCacheToken(String tokenKey, LoginTokenInfo loginTokenInfo){
        try {
            RBucket<Object> tokenRb = redissonLock.getRedissonManager().getRedisson().getBucket("dcs:login:cache:login:token:" + tokenKey);
            tokenRb.set(loginTokenInfo);
            // Expiry is the token's cacheMinutes when it is positive, otherwise IntConstant.SIXTY
            // minutes. For example, 30 gives 30 minutes, while null, 0 or -5 fall back to the
            // default.
            tokenRb.expire(null!=loginTokenInfo.getCacheMinutes() && loginTokenInfo.getCacheMinutes()>0 ? loginTokenInfo.getCacheMinutes() : IntConstant.SIXTY, TimeUnit.MINUTES);
        }catch (Exception e){
            // Errors are logged and swallowed, so the caller cannot tell whether the token was
            // stored.
            log.error(ErrorUtil.getStackMsg(e));
        }finally {
            // tokenKey is the market account id, so this releases the same lock login holds. When
            // called from login, the lock is freed here, before login's own finally runs.
            redissonLock.release("dcs:common:login:lock:" + tokenKey);
        }
    }

    /**
     * 登录 登陆后将cookie进行包装
     * @throws IOException
     */
    public WebClient login(AbstractLoginSys loginSys, AccountTemplateDO account, Map<String,String> contextMap) throws IOException {
        XxlJobLogger.log("执行登录操作...");

        String lockKey = "dcs:common:login:lock:" + account.getMarketAccountId();
        boolean lock = redissonLock.lock(lockKey, IntConstant.HUNDRED);
        WebClient webClient;
        if(lock){
            try{
                // 设置缓存
                webClient = loginSys.login(account, contextMap);
                // The token entry's key carries the market account id as a suffix, so entries for
                // other accounts in a shared map are not picked up.
                if(webClient!=null && MapUtils.isNotEmpty(contextMap) && contextMap.containsKey("DCS_TOKEN_MAP_KEY_" + account.getMarketAccountId())){

                    // The token's lifetime comes from the account's login cache minutes; a null or
                    // non-positive value leads to the default expiry in addCacheToken.
                    addCacheToken(account.getMarketAccountId(), new LoginTokenInfo(contextMap.get("DCS_TOKEN_MAP_KEY_" + account.getMarketAccountId()), account.getLoginCacheMinutes()));
                }
            }finally {
                redissonLock.release(lockKey);
            }

            /** 获取锁失败 */
        }else{
            // 判断锁是否存在
            boolean bool = redissonLock.isLock(lockKey);
            int i=0;
            // At most 10 polls, 15 s apart, which is the 150 s named in the exception below.
            while(i<10 && bool){
                try {
                    Thread.sleep(15000);
                    bool = redissonLock.isLock(lockKey);
                    i++;
                } catch (InterruptedException e) {
                    // 线程中断异常
                    Thread.currentThread().interrupt();
                    XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
                    return null;
                }
            }
            if(bool){
                XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
                return null;
            }

            // getCacheToken takes and releases the same lock key before reading the token.
            LoginTokenInfo tokenInfo = this.getCacheToken(account.getMarketAccountId());
            if (null == tokenInfo){
                // Unlike LoginFileCache, a missing token here raises an exception instead of
                // returning null.
                throw new RuntimeException("未获取到登陆锁，且等待150s未获取到登陆缓存。");
            }
            XxlJobLogger.log("当前被其他线程抢占登录操作,等待其他线程释放登录锁后,重新获取缓存,直接使用...");
            webClient = loginSys.webClientByCache(account, tokenInfo, contextMap);
        }

        return webClient;
    }

}
