/*
 * Around-advice that wraps every method carrying the annotation named in the pointcut string. It
 * logs the host and server.port, the start time, the end time, the elapsed seconds and a success
 * or failure verdict, both to the job log and to SLF4J. The start time lives in a ThreadLocal, so
 * calls on different threads keep separate timings. Exceptions from the advised method propagate
 * unchanged. sendDcsGatherErrorMessage builds a CollectionResult from the account and context map
 * arguments, or from JSON stored in the context map under COLLECTION_SERVICE_MSG.
 */
package com.calnelor.utils;

import com.alibaba.fastjson.JSON;
import com.calnelor.bean.config.AccountTemplateDO;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.utils.collection.CollectionResult;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 定义切面类
 * <p>
 * 在下面设置了切点为自定义注解。在注解上会标注方法的描述。
 * 在方法加上此注解后，方法中有打印开始、结束时间及执行耗时，及返回结果
 */
@Aspect
@Component
public class AOPCollection {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The contextMap key under which collection code can leave a JSON CollectionResult for
     * sendDcsGatherErrorMessage to read back.
     */
    public static final String COLLECTION_SERVICE_MSG = "collectionServiceMsg";

    /**
     * Supplies the server.port value printed in the first log line of each call.
     */
    @Autowired
    Environment environment;

    /**
     * Holds one value per thread. Re-entrant advised calls on the same thread overwrite each
     * other's start time.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<>();

    private final ThreadLocal<Map<String, Long>> invokeCountMap = new ThreadLocal<>();

    /**
     * Matches methods annotated with exactly this fully qualified annotation type. A method whose
     * annotation has a different class name is not advised.
     */
    private static final String collectionCutPoint = "@annotation(com.powere2e.utils.annotation.CollectionDesc)";

    @Pointcut(collectionCutPoint)
    public void collectionCutPoint() {
    }

    @Around("collectionCutPoint()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        //初始化调用次数
        if (invokeCountMap.get() == null) {
            // Created once per thread and never removed here, so it stays attached to pooled
            // threads.
            invokeCountMap.set(new HashMap<String, Long>());
        }
        //获取采集描述
        String collectionDesc = AOPUtil.getCollectionDesc(joinPoint);
        //获取服务器ip
        XxlJobLogger.log(">>>>>>>>>>> {} collection : ip={} port={}", collectionDesc, InetAddress.getLocalHost(), environment.getProperty("server.port"));
        // InetAddress.getLocalHost() can throw UnknownHostException. That would abort the advice
        // before the target method runs.
        logger.info(">>>>>>>>>>> {} collection : ip={} port={}", collectionDesc, InetAddress.getLocalHost(), environment.getProperty("server.port"));
        //获取开始时间
        long start = System.currentTimeMillis();
        Date startDate = new Date(start);
        XxlJobLogger.log(">>>>>>>>>>> {} collection : start time = {}", collectionDesc, DateUtils.dateToLongString(startDate));
        logger.info(">>>>>>>>>>> {} collection : start time = {}", collectionDesc, DateUtils.dateToLongString(startDate));
        // Stored before proceed, and the elapsed time is later computed from this thread's value.
        startTime.set(start);
        Object result;
        try {
            //执行方法
            result = joinPoint.proceed();
            //获取结束时间
            long end = System.currentTimeMillis();
            long total = end - startTime.get();
            XxlJobLogger.log(">>>>>>>>>>> {} collection : end time = {}", collectionDesc, DateUtils.dateToLongString(new Date(end)));
            logger.info(">>>>>>>>>>> {} collection : end time = {}", collectionDesc, DateUtils.dateToLongString(new Date(end)));
            // Divided as a double before rounding; for example, 1999 ms logs 2 s.
            XxlJobLogger.log(">>>>>>>>>>> {} collection : total = {} s", collectionDesc, Math.round(total / 1000.0));
            logger.info(">>>>>>>>>>> {} collection : total = {} s", collectionDesc, Math.round(total / 1000.0));

            // Advised methods must return ReturnT or null. Any other type fails this cast with
            // ClassCastException after the method has already run.
            ReturnT<String> returnT = (ReturnT<String>) result;
            // Only FAIL_CODE counts as failure. A null result or any other code is logged as
            // success.
            if (returnT != null && returnT.getCode() == ReturnT.FAIL_CODE) {
                XxlJobLogger.log(">>>>>>>>>>> {} {}", collectionDesc, "failure！！！");
                logger.info(">>>>>>>>>>> {} collection : result = {}", collectionDesc, "failure！！！");
            } else {
                XxlJobLogger.log(">>>>>>>>>>> {} collection : result = {}", collectionDesc, "success！！！");
                logger.info(">>>>>>>>>>> {} collection : result = {}", collectionDesc, "success！！！");
            }
        } catch (Throwable e) {
            // Rethrown as is, so a failing call logs none of the end, total or result lines.
            throw e;
        }
        return result;
    }

    /**
     * Builds a CollectionResult from the account at argument index 1 and the context map at index
     * 2. It is replaced by the JSON under COLLECTION_SERVICE_MSG when that parses to a non-null
     * value.
     */
    private void sendDcsGatherErrorMessage(ProceedingJoinPoint joinPoint, Date startDate, Throwable e) {
        try {
            String loginClass = joinPoint.getTarget().getClass().getSimpleName();
            // Assumes this argument order. A wrong type or a short argument array lands in the
            // outer catch.
            AccountTemplateDO account = (AccountTemplateDO) joinPoint.getArgs()[1];
            Map contextMap = (Map) joinPoint.getArgs()[2];
            CollectionResult collectionResult = new CollectionResult(account, contextMap);
            try {
                // Concatenating with an empty string turns a missing key into the text null before
                // parsing.
                CollectionResult t = JSON.parseObject(contextMap.get(COLLECTION_SERVICE_MSG) + "", CollectionResult.class);
                if (t != null) {
                    collectionResult = t;
                } else {
                    collectionResult.setMsg("未返回采集异常信息");
                }
            } catch (Exception ignore) {
                logger.info(">>>>>>>>>>> {}({}) 未返回采集异常信息！！！", loginClass, AOPUtil.getCollectionDesc(joinPoint));
                // When parsing fails, the stack trace of e, if given, goes into detailMsg.
                if (e != null) {
                    collectionResult.setDetailMsg(ExceptionUtils.getStackTrace(e));
                }
            }
        }catch (Exception exception){
            // Any failure while building the result is logged at info level and swallowed.
            logger.info(">>>>>>>>>>> 采集异常消息发送失败" + exception.getMessage());
        }
    }
}
