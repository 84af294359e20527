/*
 * Keeps a logged-in HtmlUnit WebClient for each account as a Java-serialized file on disk, paired
 * with a Redis marker key that decides whether the file may be used. login runs the account's
 * login under a Redis lock keyed by market account id. When the context map carries the token
 * entry, login sets the marker to expire after the account's webClient expire time in minutes. put
 * writes the file, and get returns the file's object only while the marker exists. A caller that
 * loses the lock polls until it is freed, then reads through get.
 */
package com.calnelor.account.cache;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.service.AbstractLoginSys;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.core.config.CommonConfig;
import com.calnelor.bean.enums.IntConstant;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.FileUtil;
import com.calnelor.utils.SpringContext;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBucket;
import org.springframework.util.DigestUtils;

/**
 * 描述 : 登录cache<br>
 */
public class LoginFileCache {

    private static final String LOGIN_KEY_PREFIX = "dcs:login:key:";
    private static final String LOGIN_KEY_RPA_PREFIX = "dcs:login:key:rpa:";
    private static final String LOGIN_CACHE_PREFIX = "dcs:login:cache:";
    private static final String LOGIN_CACHE_RPA_PREFIX = "dcs:login:cache:rpa:";
    /**
     * Resolved once when the class is initialised, and shared by every method that touches Redis
     * or the login lock.
     */
    private static final RedissonLock redissonLock = SpringContext.getBean(RedissonLock.class);
    private static final String fileName = "webClient.dat";

    private LoginFileCache(){}

    /**
     * volatile, together with the synchronized re-check in getInstance, means at most one instance
     * is created and other threads see it fully built.
     */
    private static volatile LoginFileCache instance = null;

    public static LoginFileCache getInstance(){
        if(instance == null){
            synchronized (LoginFileCache.class){
                if(instance == null){
                    instance = new LoginFileCache();
                }
            }
        }
        return instance;
    }


    public WebClient get(AccountTemplateDO account){
        // The marker holds no useful data; only its presence matters. Once its expiry passes, get
        // returns null even though the file stays on disk.
        RBucket<Object> bucket = redissonLock.getRedissonManager().getRedisson().getBucket(getCacheKey(account));
        if (bucket.get() == null) {
            return null;
        }
        // Returns null when the file is missing or unreadable. T is inferred as WebClient here, so
        // a file holding another type fails at this return with ClassCastException.
        return  deserialFromFile(account);
    }

    /**
     * 删除redis缓存
     */
    public void delLoginCache(AccountTemplateDO account) {
        RBucket<Object> bucket = redissonLock.getRedissonManager().getRedisson().getBucket(getCacheKey(account));
        // 检测缓存的存在
        if (bucket.get() != null) {
            XxlJobLogger.log("删除redis缓存信息...");
            // Only the marker is removed; the serialized file is left in place, and get ignores it
            // until a new marker is set.
            bucket.delete();
        }
    }

    public void put(WebClient webClient, AccountTemplateDO account){
        // Writes only the file; the marker that get checks is set by login, not here.
        serialToFile(webClient,account);
    }

    /**
     * 设置值到文件中
     */
    private void serialToFile(WebClient webClient, AccountTemplateDO account){
        String filePath = this.getFilePath(account);
        try {
            FileUtil.createDir(filePath);
            //打开文件输出流, 创建ObjectOutputStream; 写入失败时也会关闭
            try (FileOutputStream outStream = new FileOutputStream(filePath.concat(File.separator).concat(fileName));
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream)) {
                //将对象保存到文件中
                objectOutputStream.writeObject(webClient);
                // The object stream is flushed before the streams close, so buffered bytes reach
                // the file.
                objectOutputStream.flush();
            }
            XxlJobLogger.log("登录缓存文件写入成功!路径->{}", filePath);
        } catch (IOException ex) {
            // Write failures are only logged and not rethrown, so put returns normally and the
            // caller cannot tell that no file was written.
            XxlJobLogger.log("登录缓存文件写入失败!路径->{}", filePath);
        }
    }

    /**
     * 从序列化好的文件中取出
     */
    private <T> T deserialFromFile(AccountTemplateDO account){
        try {
            String filePath = this.getFilePath(account);
            File file = new File(filePath.concat(File.separator).concat(fileName));
            if(!file.exists()){
                return null;
            }
            //创建ObjectInputStream; 读取失败时也会关闭
            try (FileInputStream inputStream = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(inputStream)) {
                return (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Read and class-resolution failures are printed and turned into null, the same result
            // as a missing file.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取到文件路径
     */
    private String getFilePath(AccountTemplateDO account){
        String projectKey = account.getProjectKey();
        String retailKey = account.getRetailKey();
        String accountName = account.getAccountName();
        String area = account.getArea();
        // A non-blank area adds a subfolder named by the area's 32-character hex MD5 (computed
        // from the platform-default-charset bytes). This keeps one account's files apart across
        // areas.
        if (StringUtils.isNotBlank(area)){
            area = DigestUtils.md5DigestAsHex(area.getBytes());
            accountName = accountName + File.separator + area;
        }

        // Example: project p, retail r, account a and a blank area give <root>/loginCache/p/r/a.
        // LoginRpaFileCache builds the same directory for its own file.
        return CommonConfig.DCS_FILE_ROOT_PATH + File.separator + "loginCache" + File.separator + projectKey + File.separator + retailKey + File.separator + accountName;
    }

    // 获取加锁的key
    public String getLockKey(AccountTemplateDO account) {
        // Keyed by market account id alone, unlike the cache key. LoginCache builds the same lock
        // string, so logins for one account through either class exclude each other.
        return "dcs:common:login:lock:" + account.getMarketAccountId();
    }

    /**
     * rpa登录获取获取加锁的key
     */
    public String getRpaAccountLockKey(AccountTemplateDO account) {
        String accountName = account.getAccountName();
        // Built from the account name only, so accounts with the same name in different projects
        // share this lock key.
        return LOGIN_KEY_RPA_PREFIX + accountName;
    }

    // 获取缓存的key
    public String getCacheKey(AccountTemplateDO account) {
        String projectKey = account.getProjectKey();
        String retailKey = account.getRetailKey();
        String accountName = account.getAccountName();
        String area = account.getArea();
        if (StringUtils.isNotBlank(area)){
            area = DigestUtils.md5DigestAsHex(area.getBytes());
            // Example: project p, retail r, account a and a blank area give dcs:login:cache:p-r-a.
            // A non-blank area appends a dash and its 32-character MD5 hex.
            accountName = accountName + "-" + area;
        }
        return LOGIN_CACHE_PREFIX + projectKey + "-" + retailKey + "-" + accountName;
    }

    /**
     * 获取rpa登录缓存的key
     */
    public String getRpaCacheKey(AccountTemplateDO account) {
        String projectKey = account.getProjectKey();
        String retailKey = account.getRetailKey();
        String accountName = account.getAccountName();
        String enterpriseId = account.getEnterpriseId();
        if (StringUtils.isNotBlank(enterpriseId)) {
            // The enterprise id is appended as given, not hashed, and area plays no part in this
            // key.
            accountName = accountName + "-" + enterpriseId;
        }
        return LOGIN_CACHE_RPA_PREFIX + projectKey + "-" + retailKey + "-" + accountName;
    }


    /**
     * 登录 登陆后将cookie进行包装
     * @throws IOException
     */
    public WebClient login(AbstractLoginSys loginSys, AccountTemplateDO account, Map<String,String> contextMap) throws IOException {
        XxlJobLogger.log("执行登录操作...");

        String lockKey = this.getLockKey(account);
        // IntConstant.HUNDRED is passed straight to RedissonLock. A false result means another
        // holder has the lock and sends this call to the waiting branch.
        boolean lock = redissonLock.lock(lockKey, IntConstant.HUNDRED);
        WebClient webClient;
        if(lock){
            try{
                // 设置缓存
                webClient = loginSys.login(account, contextMap);
                // The marker is set only when login returned a client and the map contains exactly
                // the key DCS_TOKEN_MAP_KEY_. Otherwise the client is still returned, but get will
                // not serve the file later.
                if(webClient!=null && MapUtils.isNotEmpty(contextMap) && contextMap.containsKey("DCS_TOKEN_MAP_KEY_")){
                    RBucket bucket = redissonLock.getRedissonManager().getRedisson().getBucket(this.getCacheKey(account));
                    bucket.set(1);
                    bucket.expire(account.getWebClientExpireTime(), TimeUnit.MINUTES);
                }
            }finally {
                // The lock is released even if login throws, so waiters stop polling instead of
                // running out their full wait.
                redissonLock.release(lockKey);
            }

        /** 获取锁失败 */
        }else{
            // 判断锁是否存在
            boolean bool = redissonLock.isLock(lockKey);
            int i=0;
            // Polls at most 10 times, 15 s apart, so a waiter gives up after about 150 s if the
            // lock is still held.
            while(i<10 && bool){
                try {
                    Thread.sleep(15000);
                    bool = redissonLock.isLock(lockKey);
                    i++;
                } catch (InterruptedException e) {
                    // 线程中断异常
                    Thread.currentThread().interrupt();
                    XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
                    // The interrupt flag is restored before returning null, so callers further up
                    // can still see the interruption.
                    return null;
                }
            }
            if(bool){
                XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
                return null;
            }
            XxlJobLogger.log("当前被其他线程抢占登录操作,等待其他线程释放登录锁后,重新获取缓存,直接使用...");
            // get checks the Redis marker first, so a file left by a failed or expired login is
            // not returned.
            webClient = get(account);
        }

        return webClient;
    }
}
