/*
 * Stores an account's Selenium cookie set as a Java-serialized file named rpa.dat and reads it
 * back, with no Redis marker or expiry. get returns whatever the file holds, or null when the file
 * is absent or unreadable. The directory is built the same way as in LoginFileCache, so both files
 * for one account sit side by side.
 */
package com.calnelor.account.cache;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.core.config.CommonConfig;
import com.calnelor.utils.FileUtil;
import com.xxl.job.core.log.XxlJobLogger;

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

/**
 * 描述 : rpa登录cache<br>
 */
public class LoginRpaFileCache {

    private static final String fileName = "rpa.dat";

    private LoginRpaFileCache(){}

    /**
     * volatile, together with the synchronized re-check in getInstance, ensures a single instance
     * that other threads see fully built.
     */
    private static volatile LoginRpaFileCache instance = null;

    public static LoginRpaFileCache getInstance(){
        if(instance == null){
            synchronized (LoginRpaFileCache.class){
                if(instance == null){
                    instance = new LoginRpaFileCache();
                }
            }
        }
        return instance;
    }

    public void put(Set<Cookie> cookies, AccountTemplateDO account){
        // Failures are caught and logged inside serialToFile, so an IOException never reaches the
        // caller.
        serialToFile(cookies,account);
    }

    /**
     * 设置值到文件中
     */
    private void serialToFile(Set<Cookie> cookies, AccountTemplateDO account){
        String filePath = this.getFilePath(account);
        try {
            FileUtil.createDir(filePath);
            //打开文件输出流, 创建ObjectOutputStream; 写入失败时也会关闭
            try (FileOutputStream outStream = new FileOutputStream(filePath.concat(File.separator).concat(fileName));
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream)) {
                //将集合对象保存到文件中
                objectOutputStream.writeObject(cookies);
                // The object stream is flushed before the streams close, so buffered bytes reach
                // the file.
                objectOutputStream.flush();
            }
            XxlJobLogger.log("登录缓存文件写入成功!路径->{}", filePath);
        } catch (IOException ex) {
            XxlJobLogger.log("登录缓存文件写入失败!路径->{}", filePath);
        }
    }

    public Set<Cookie> get(AccountTemplateDO account){
        // The cast checks only that the object is a Set; its elements are not checked, so a wrong
        // element type surfaces only when an element is used.
        return deserialFromFile(account);
    }


    /**
     * 用流的方式从序列化好的文件中取出
     */
    public <T> T deserialFromFile(AccountTemplateDO account){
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
            // Read and class-resolution failures become null, the same result as a missing file.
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
        // A non-blank area adds a subfolder named by its MD5 hex digest, keeping each area's
        // cookie file separate.
        if (StringUtils.isNotBlank(area)){
            area = DigestUtils.md5DigestAsHex(area.getBytes());
            accountName = accountName + File.separator + area;
        }

        return CommonConfig.DCS_FILE_ROOT_PATH + File.separator + "loginCache" + File.separator + projectKey + File.separator + retailKey + File.separator + accountName;
    }
}
