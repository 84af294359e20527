/*
 * Static helpers the two aspects share. They read the desc value of the login or collection
 * annotation from the advised method, and build the class-qualified method name AOPLogin uses as
 * its count key.
 */
package com.calnelor.utils;

import com.calnelor.utils.annotation.CollectionDesc;
import com.calnelor.utils.annotation.LoginDesc;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

public class AOPUtil {
    /**
     * 获取登录描述
     *
     * @param jp
     * @return
     */
    static String getLoginDesc(JoinPoint jp) {
        Method method = getMethod(jp);
        // The annotation is looked up on the Method from the join point signature. A method
        // without it yields an empty description.
        LoginDesc loginDesc = method.getAnnotation(LoginDesc.class);
        if (loginDesc != null) {
            return loginDesc.desc();
        }
        return "";
    }

    /**
     * 获取采集描述
     *
     * @param jp
     * @return
     */
    static String getCollectionDesc(JoinPoint jp) {
        Method method = getMethod(jp);
        CollectionDesc collectionDesc = method.getAnnotation(CollectionDesc.class);
        if (collectionDesc != null) {
            return collectionDesc.desc();
        }
        return "";
    }

    /**
     * 获取请求方法
     *
     * @param jp
     * @return
     */
    static Method getMethod(JoinPoint jp) {
        // The cast holds for method-execution join points, the kind these aspects advise.
        MethodSignature signature = (MethodSignature) jp.getSignature();
        return signature.getMethod();
    }

    /**
     * 获取方法名称
     *
     * @param jp
     * @return
     */
    static String getMethodName(JoinPoint jp) {
        MethodSignature signature = (MethodSignature) jp.getSignature();
        String name = signature.getMethod().getName();
        String path = signature.getMethod().getDeclaringClass().getName();
        // Joined with no separator other than the explicit dot. For example, class com.a.Foo and
        // method login give com.a.Foo.login, and overloads of one name share a key.
        return StringUtils.join(new String[]{path, ".", name});
    }
}
