/*
 * Builds the XXL-Job executor from the xxl.job.* properties and registers every bean annotated
 * with @DcsJobHandler as a job handler under its Spring bean name. Registration runs from a
 * SmartInitializingSingleton, which Spring calls once all singletons exist, so every handler bean
 * is fully built when it is registered.
 */
package com.calnelor.core.config;

import com.calnelor.core.annotation.DcsJobHandler;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * XXL-Job executor; every @DcsJobHandler bean is registered under its bean name.
 */
@Configuration
public class XxlJobConfig {

    /**
     * Admin addresses, access token and ip default to empty strings and log retention to 30 days;
     * appname, port and logpath have no default, so leaving one unset fails context startup.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses:}") String adminAddresses,
                                               @Value("${xxl.job.accessToken:}") String accessToken,
                                               @Value("${xxl.job.executor.appname}") String appname,
                                               @Value("${xxl.job.executor.ip:}") String ip,
                                               @Value("${xxl.job.executor.port}") int port,
                                               @Value("${xxl.job.executor.logpath}") String logPath,
                                               @Value("${xxl.job.executor.logretentiondays:30}") int logRetentionDays) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAccessToken(accessToken);
        executor.setAppname(appname);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }

    @Bean
    public SmartInitializingSingleton dcsJobHandlerRegistrar(ApplicationContext context) {
        // The cast requires each annotated bean to extend IJobHandler; a bean that does not fails
        // startup with ClassCastException.
        return () -> context.getBeansWithAnnotation(DcsJobHandler.class)
                .forEach((name, handler) -> XxlJobExecutor.registJobHandler(name, (IJobHandler) handler));
    }
}
