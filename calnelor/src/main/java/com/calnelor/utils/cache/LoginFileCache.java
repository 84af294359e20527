/*
 * Caches a logged-in HtmlUnit `WebClient` per account by Java-serializing it to a file, while a
 * Redis key acts as a validity flag that expires after the account's configured minutes. `login`
 * takes a per-account Redisson lock. It reuses the cached client when both the flag and the file
 * exist; otherwise it calls the given `AbstractLoginSys`, writes the file and only then sets the
 * flag. A caller that fails to get the lock polls until the lock is freed, then reads the cache.
 * Since `get` returns the file only while the flag is present, removing the flag invalidates the
 * cache even though the file stays on disk.
 */
package com.calnelor.utils.cache;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.enums.IntConstant;
import com.calnelor.core.config.CommonConfig;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.service.AbstractLoginSys;
import com.calnelor.utils.FileUtil;
import com.calnelor.utils.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBucket;
import org.springframework.util.DigestUtils;

public class LoginFileCache {

  /**
   * The lock key and the validity-flag key share the same suffix, but these different prefixes
   * keep them separate Redis entries.
   */
  private static final String LOGIN_KEY_PREFIX = "dcs:login:key:";
  private static final String LOGIN_KEY_RPA_PREFIX = "dcs:login:key:rpa:";
  private static final String LOGIN_CACHE_PREFIX = "dcs:login:cache:";
  private static final String LOGIN_CACHE_RPA_PREFIX = "dcs:login:cache:rpa:";

  /**
   * Resolved from the Spring context once, when the class is initialized.
   */
  private static final RedissonLock redissonLock = SpringContext.getBean(RedissonLock.class);
  /**
   * There is one fixed file name per account directory, so each successful `put` overwrites the
   * previous client.
   */
  private static final String fileName = "webClient.dat";
  private volatile static LoginFileCache instance = null;

  private LoginFileCache() {}

  /**
   * Double-checked locking. The `volatile` on `instance` keeps other threads from seeing a partly
   * constructed object.
   */
  public static LoginFileCache getInstance() {
    if (instance == null) {
      synchronized (LoginFileCache.class) {
        if (instance == null) {
          instance = new LoginFileCache();
        }
      }
    }
    return instance;
  }

  /**
   * The Redis flag is checked before the disk. If the flag exists but the file is missing or
   * unreadable, this still returns null.
   */
  public WebClient get(AccountTemplateDO account) {
    RBucket<Object> bucket = redissonLock.getRedissonManager().getRedisson()
        .getBucket(getCacheKey(account));
    if (bucket.get() == null) {
      return null;
    }
    return deserialFromFile(account);
  }

  /**
   * Only the flag is deleted, not the file. Later `get` calls return null until a new login sets
   * the flag again.
   */
  public void delLoginCache(AccountTemplateDO account) {
    RBucket<Object> bucket = redissonLock.getRedissonManager().getRedisson()
        .getBucket(getCacheKey(account));
    if (bucket.get() != null) {
      XxlJobLogger.log("删除redis缓存信息...");
      bucket.delete();
    }

  }

  /**
   * Returns whether the file was written; a failed write is only logged.
   */
  public boolean put(WebClient webClient, AccountTemplateDO account) {
    return serialToFile(webClient, account);
  }

  /**
   * The directory is created before the stream opens. `writeObject` needs the client and
   * everything it references to be serializable; otherwise the resulting
   * `NotSerializableException`, an `IOException`, makes this return false.
   */
  private boolean serialToFile(WebClient webClient, AccountTemplateDO account) {
    String filePath = getFilePath(account);
    try {
      FileUtil.createDir(filePath);
      try (FileOutputStream outStream = new FileOutputStream(
          filePath.concat(File.separator).concat(fileName));
          ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream)) {
        objectOutputStream.writeObject(webClient);
        objectOutputStream.flush();
      }
      XxlJobLogger.log("登录缓存文件写入成功!路径->{}", filePath);
      return true;
    } catch (IOException ex) {
      XxlJobLogger.log("登录缓存文件写入失败!路径->{}", filePath);
      return false;
    }
  }

  /**
   * Returns null for a missing file, an I/O error or an unknown class, so callers cannot tell
   * these cases apart. The cast is unchecked.
   */
  private <T> T deserialFromFile(AccountTemplateDO account) {
    try {
      String filePath = getFilePath(account);
      File file = new File(filePath.concat(File.separator).concat(fileName));
      if (!file.exists()) {
        return null;
      }
      try (FileInputStream inputStream = new FileInputStream(file);
          ObjectInputStream ois = new ObjectInputStream(inputStream)) {
        return (T) ois.readObject();
      }
    } catch (IOException | ClassNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Yields root/loginCache/projectKey/retailKey/accountName. When an area is set, its MD5 hex
   * digest is added as one further directory level, so free-text areas become a fixed 32-character
   * name.
   */
  private String getFilePath(AccountTemplateDO account) {
    String projectKey = account.getProjectKey();
    String retailKey = account.getRetailKey();
    String accountName = account.getAccountName();
    String area = account.getArea();

    if (StringUtils.isNotBlank(area)) {
      area = DigestUtils.md5DigestAsHex(area.getBytes());
      accountName += File.separator + area;
    }

    return CommonConfig.DCS_FILE_ROOT_PATH + File.separator + "loginCache" + File.separator
        + projectKey
        + File.separator + retailKey
        + File.separator + accountName;
  }

  /**
   * Built from the same parts as `getCacheKey`, but joined with "-" under the lock prefix.
   * Accounts that differ only by area therefore get separate locks.
   */
  public String getLockKey(AccountTemplateDO account) {
    String projectKey = account.getProjectKey();
    String retailKey = account.getRetailKey();
    String accountName = account.getAccountName();
    String area = account.getArea();

    if (StringUtils.isNotBlank(area)) {
      area = DigestUtils.md5DigestAsHex(area.getBytes());
      accountName += "-" + area;
    }
    return LOGIN_KEY_PREFIX + projectKey + "-" + retailKey + "-"
        + accountName;
  }

  /**
   * Keyed by account name alone, so the same account name under different projects or retailers
   * shares one lock.
   */
  public String getRpaAccountLockKey(AccountTemplateDO account) {
    String accountName = account.getAccountName();
    return LOGIN_KEY_RPA_PREFIX + accountName;
  }

  public String getCacheKey(AccountTemplateDO account) {
    String projectKey = account.getProjectKey();
    String retailKey = account.getRetailKey();
    String accountName = account.getAccountName();
    String area = account.getArea();

    if (StringUtils.isNotBlank(area)) {
      area = DigestUtils.md5DigestAsHex(area.getBytes());
      accountName += "-" + area;
    }
    return LOGIN_CACHE_PREFIX + projectKey + "-" + retailKey + "-"
        + accountName;
  }

  /**
   * Uses the enterprise ID as-is, not an area hash, to tell apart accounts that share a name.
   */
  public String getRpaCacheKey(AccountTemplateDO account) {
    String projectKey = account.getProjectKey();
    String retailKey = account.getRetailKey();
    String accountName = account.getAccountName();
    String enterpriseId = account.getEnterpriseId();

    if (StringUtils.isNotBlank(enterpriseId)) {
      accountName += "-" + enterpriseId;
    }
    return LOGIN_CACHE_RPA_PREFIX + projectKey + "-" + retailKey + "-"
        + accountName;
  }


  /**
   * 登录逻辑
   */
  public WebClient login(AbstractLoginSys loginSys, AccountTemplateDO account,
      Map<String, String> contextMap) throws IOException {
    XxlJobLogger.log("执行登录操作...");
    WebClient webClient = null;
    String lockKey = getLockKey(account);
    // A false result means another caller holds the login lock for this account.
    boolean lock = redissonLock.lock(lockKey, IntConstant.SIXTY);
    if (lock) {
      // 判断缓存是否已经存在
      webClient = get(account);
      if (webClient == null) {
        // 执行登录操作
        webClient = loginSys.login(account, contextMap);
        // put webClientCache
        if (webClient != null && put(webClient, account)) {
          // put signFlag
          RBucket bucket = redissonLock.getRedissonManager().getRedisson()
              .getBucket(getCacheKey(account));
          // The flag is set only after the file is written, so readers never see the flag before
          // the client exists on disk, nor a flag over a failed write.
          bucket.set(1);
          // Expiry is in minutes from the account config. Once the flag expires, the next `login`
          // performs a fresh login even if the file remains.
          bucket.expire(account.getWebClientExpireTime(), TimeUnit.MINUTES);
        }
      } else {
        // 缓存已经存在
        XxlJobLogger.log("发现缓存已经存在,直接使用缓存...");
      }
      redissonLock.release(lockKey);
    } else {
      // Polls every 15 seconds up to 10 times, waiting at most about 150 seconds for the other
      // login to finish.
      boolean locked = redissonLock.isLock(lockKey);
      // 循环查询 计时
      int i = 0;
      while (i < 10 && locked) {
        try {
          Thread.sleep(15000L);
          locked = redissonLock.isLock(lockKey);
          i++;
        } catch (InterruptedException e) {
          // Restores the interrupt flag so code further up can still see the interruption.
          Thread.currentThread().interrupt();
          XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
          return null;
        }
      }
      if (locked) {
        XxlJobLogger.log("采集登录缓存加锁出现问题，请检查锁{}情况", lockKey);
        return null;
      }

      // The lock was freed, but the other login may have failed. In that case `get` returns null.
      XxlJobLogger.log("当前被其他线程抢占登录操作,等待其他线程释放登录锁后,重新获取缓存,直接使用...");
      // get checks the Redis flag first, so a file left by a failed or expired login is not
      // returned.
      webClient = get(account);
    }
    // May be non-null yet uncached: if `put` fails, the fresh client is still returned but the
    // flag is not set.
    return webClient;
  }

}
