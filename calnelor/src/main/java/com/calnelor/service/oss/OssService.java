/*
 * Uploads collected files to one OSS bucket and returns an address made from the endpoint, bucket
 * and object key. The client is built once from the dcs.oss.* settings and shut down with the
 * context.
 */
package com.calnelor.service.oss;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.calnelor.bean.config.AccountTemplateDO;

import java.io.File;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 采集文件上传到 OSS
 */
@Service
public class OssService {

    private final OSS ossClient;
    private final String endpoint;
    private final String bucket;

    public OssService(@Value("${dcs.oss.endpoint}") String endpoint, @Value("${dcs.oss.bucket}") String bucket,
                      @Value("${dcs.oss.access-key-id}") String accessKeyId,
                      @Value("${dcs.oss.access-key-secret}") String accessKeySecret) {
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        // 路径形式: endpoint/bucket/key
        conf.setSLDEnabled(true);
        this.ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, conf);
        // Removing a trailing slash keeps the returned address from containing "//" before the
        // bucket.
        this.endpoint = StringUtils.removeEnd(endpoint, "/");
        this.bucket = bucket;
    }

    /**
     * 上传原始文件, key 为 项目/零售商/账号/单据类型/文件名; 返回其地址
     */
    public String uploadRawFile(String filePath, AccountTemplateDO account) {
        File file = new File(filePath);
        // Accounts with the same five parts write to the same key, so a later upload of a file
        // with the same name replaces the earlier object.
        String key = String.join("/", account.getProjectKey(), account.getRetailKey(), account.getAccountName(),
                account.getBillsType(), file.getName());
        ossClient.putObject(bucket, key, file);
        return endpoint + "/" + bucket + "/" + key;
    }

    @PreDestroy
    public void shutdown() {
        ossClient.shutdown();
    }
}
