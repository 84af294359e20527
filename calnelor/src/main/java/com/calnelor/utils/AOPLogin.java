/*
 * Around-advice that wraps every method carrying the login annotation named in the pointcut
 * string. It logs the host and port, a per-thread call count for that method, the start and end
 * times and the elapsed seconds. A non-null return counts as success. Start times and counts are
 * held in ThreadLocals, so each thread keeps its own values, and counts are keyed by
 * class-qualified method name from AOPUtil. Exceptions propagate unchanged.
 * sendDcsLoginErrorMessage builds a LoginCheck from the account and context map arguments, or from
 * JSON stored under LOGIN_CHECK_MSG.
 */
package com.calnelor.utils;

import com.alibaba.fastjson.JSON;
import com.calnelor.bean.config.AccountTemplateDO;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.utils.logincheck.LoginCheck;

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
public class AOPLogin {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The contextMap key whose JSON value sendDcsLoginErrorMessage parses into a LoginCheck.
     */
    public static final String LOGIN_CHECK_MSG = "loginCheckMsg";

    @Autowired
    Environment environment;

    /**
     * One start time per thread. A nested advised call on the same thread overwrites it.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<>();

    /**
     * Per-thread call counts, keyed by class name plus method name. Nothing here ever resets them,
     * so they grow for the life of the thread.
     */
    private final ThreadLocal<Map<String, Long>> invokeCountMap = new ThreadLocal<>();

    /**
     * Only methods annotated with exactly this fully qualified type are advised.
     */
    private static final String loginCutPoint    = "@annotation(com.powere2e.utils.annotation.LoginDesc)";

    @Pointcut(loginCutPoint)
    public void loginCutPoint() {
    }

    /**
     * Refers to loginCutPoint() by name, so the two must be renamed together.
     */
    @Around("loginCutPoint()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        //初始化调用次数
        if (invokeCountMap.get() == null) {
            // Created on the thread's first advised call and kept afterwards.
            invokeCountMap.set(new HashMap<String, Long>());
        }
        //获取登录描述
        String loginDesc = AOPUtil.getLoginDesc(joinPoint);
        //获取服务器ip
        XxlJobLogger.log(">>>>>>>>>>> {} login : ip={} port={}", loginDesc, InetAddress.getLocalHost(), environment.getProperty("server.port"));
        // getLocalHost() can throw UnknownHostException before the target method is invoked.
        logger.info(">>>>>>>>>>> {} login : ip={} port={}", loginDesc, InetAddress.getLocalHost(), environment.getProperty("server.port"));
        //获取开始时间
        long start = System.currentTimeMillis();
        Date startDate = new Date(start);
        XxlJobLogger.log(">>>>>>>>>>> {} login : start time = {}", loginDesc, DateUtils.dateToLongString(startDate));
        logger.info(">>>>>>>>>>> {} login : start time = {}", loginDesc, DateUtils.dateToLongString(startDate));
        startTime.set(start);
        Object result;
        try {
            //计算登录次数
            String methodName = AOPUtil.getMethodName(joinPoint);
            // The stored count is unboxed, incremented and reinserted. On a third call from the
            // same thread, for example, 2 becomes 3 and is logged as count = 3.
            if (invokeCountMap.get().containsKey(methodName)) {
                Long count = invokeCountMap.get().get(methodName);
                invokeCountMap.get().remove(methodName);
                invokeCountMap.get().put(methodName, ++count);
            } else {
                //将每个业务方法的首次调用次数1，作为初始化方法调用次数put到Map中
                invokeCountMap.get().put(methodName, 1L);
            }
            // Logged before proceed, so the count includes calls that later throw.
            XxlJobLogger.log(">>>>>>>>>>> {} login : count = {}", loginDesc, invokeCountMap.get().get(methodName));
            logger.info(">>>>>>>>>>> {} login : count = {}", loginDesc, invokeCountMap.get().get(methodName));
            //执行方法
            result = joinPoint.proceed();
            //获取结束时间
            long end = System.currentTimeMillis();
            // Read back from the ThreadLocal set before proceed.
            long total = end - startTime.get();
            XxlJobLogger.log(">>>>>>>>>>> {} login : end time = {}", loginDesc,  DateUtils.dateToLongString(new Date(end)));
            logger.info(">>>>>>>>>>> {} login : end time = {}", loginDesc,  DateUtils.dateToLongString(new Date(end)));
            // Integer division happens before Math.round, so 1999 ms logs 1 s and any call under a
            // second logs 0.
            XxlJobLogger.log(">>>>>>>>>>> {} login : total = {} s", loginDesc, Math.round(total / 1000));
            logger.info(">>>>>>>>>>> {} login : total = {} s", loginDesc, Math.round(total / 1000));

            // A null return, such as a login that produced no WebClient, logs failure. Any
            // non-null object logs success.
            if (result == null) {
                XxlJobLogger.log(">>>>>>>>>>> {} {}", loginDesc, "failure！！！");
                logger.info(">>>>>>>>>>> {} login : result = {}", loginDesc, "failure！！！");
            } else {
                XxlJobLogger.log(">>>>>>>>>>> {} login : result = {}", loginDesc, "success！！！");
                logger.info(">>>>>>>>>>> {} login : result = {}", loginDesc, "success！！！");
            }

        } catch (Throwable e) {
            // Rethrown unchanged, so no end, total or result lines are written for a failing call.
            throw e;
        }
        return result;
    }

    /**
     * 发送登录异常消息
     *
     * @param joinPoint
     * @param startDate
     * @param e
     */
    private void sendDcsLoginErrorMessage(ProceedingJoinPoint joinPoint, Date startDate, Throwable e) {
        try {
            String loginClass = joinPoint.getTarget().getClass().getSimpleName();
            AccountTemplateDO account = (AccountTemplateDO) joinPoint.getArgs()[0];
            Map contextMap = (Map) joinPoint.getArgs()[1];
            LoginCheck loginCheck = new LoginCheck(account, contextMap);
            try {
                // A missing key becomes the text null before parsing.
                LoginCheck t = JSON.parseObject(contextMap.get(LOGIN_CHECK_MSG) + "", LoginCheck.class);
                if (t != null) {
                    loginCheck = t;
                } else {
                    loginCheck.setMsg("未返回登录异常信息");
                }
            } catch (Exception ignore) {
                logger.info(">>>>>>>>>>> {}({}) 未返回登录异常信息！！！", loginClass, AOPUtil.getCollectionDesc(joinPoint));
                // When parsing fails, the stack trace of e, if given, becomes the message.
                if (e != null) {
                    loginCheck.setMsg(ExceptionUtils.getStackTrace(e));
                }
            }
        }catch (Exception exception){
            // Any failure while building the LoginCheck is logged at info level and swallowed.
            logger.info(">>>>>>>>>>> 登录异常消息发送失败" + exception.getMessage());
        }
    }
}
