/*
 * Stores a Selenium cookie set per account as a serialized `rpa.dat` file, using the same
 * directory layout as `LoginFileCache`, so both cache files for an account sit in one folder.
 * There is no Redis flag, lock or expiry. `get` returns whatever file exists, however old, and
 * `put` overwrites it, with write failures only logged.
 */
package com.calnelor.utils.cache;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.core.config.CommonConfig;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Cookie;
import org.springframework.util.DigestUtils;

public class LoginRpaFileCache {

  /**
   * Differs from `webClient.dat` so the two caches can share a directory without overwriting each
   * other.
   */
  private static final String fileName = "rpa.dat";

  private volatile static LoginRpaFileCache instance = null;

  private LoginRpaFileCache() {
  }

  public static LoginRpaFileCache getInstance() {
    if (instance == null) {
      synchronized (LoginRpaFileCache.class) {
        if (instance == null) {
          instance = new LoginRpaFileCache();
        }
      }
    }
    return instance;
  }

  /**
   * Returns nothing, so a caller cannot detect a failed write except through the log.
   */
  public void put(Set<Cookie> cookies, AccountTemplateDO account) {
    serialToFile(cookies, account);
  }

  /**
   * The cookie set and each `Cookie` are written by Java serialization; any `IOException`,
   * including a non-serializable element, is logged and swallowed.
   */
  private void serialToFile(Set<Cookie> cookies, AccountTemplateDO account) {
    String filePath = getFilePath(account);
    try {
      FileUtil.createDir(filePath);
      try (FileOutputStream outStream = new FileOutputStream(
          filePath.concat(File.separator).concat(fileName));
          ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream)) {
        objectOutputStream.writeObject(cookies);
        objectOutputStream.flush();
      }
      XxlJobLogger.log("登录缓存文件写入成功!路径->{}", filePath);
    } catch (IOException ex) {
      XxlJobLogger.log("登录缓存文件写入失败!路径->{}", filePath);
    }
  }

  /**
   * No age check is made, so stale cookies keep being returned until a new `put` replaces them.
   */
  public Set<Cookie> get( AccountTemplateDO account ) {
    return deserialFromFile(account);
  }

  /**
   * Returns null for a missing file, an I/O error or an unknown class. The cast is unchecked, so a
   * file holding another type fails only at the caller.
   */
  public <T> T deserialFromFile(AccountTemplateDO account) {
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
   * Mirrors `LoginFileCache.getFilePath` exactly. Changing one without the other would split an
   * account's cache files across different directories.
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

}
