/*
 * Stand-in for the host framework's BeanUtil: looks up the framework's beans by name. The class
 * of each bean is named by the setting bean.<name> in framework.properties; the bean is that class's
 * static getInstance() when it has one, else a new instance, made once and kept.
 */
package com.adventnet.mfw.bean;

import com.adventnet.mfw.FrameworkSettings;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean != null) {
            return bean;
        }
        synchronized (BEANS) {
            bean = BEANS.get(beanName);
            if (bean == null) {
                String className = FrameworkSettings.get("bean." + beanName, null);
                if (className == null) {
                    throw new Exception("No bean named " + beanName + " is configured");
                }
                Class<?> cls = Class.forName(className);
                Method getInstance = null;
                try {
                    getInstance = cls.getMethod("getInstance");
                } catch (NoSuchMethodException e) {
                    // no factory method; a new instance is made below
                }
                if (getInstance != null && Modifier.isStatic(getInstance.getModifiers())) {
                    bean = getInstance.invoke(null);
                } else {
                    bean = cls.getDeclaredConstructor().newInstance();
                }
                BEANS.put(beanName, bean);
            }
            return bean;
        }
    }
}
