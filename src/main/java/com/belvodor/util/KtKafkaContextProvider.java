/*
 * Keeps the application context in a static field when Spring hands it over, so static code can
 * look beans up by type.
 */
package com.belvodor.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the application's context, so that handlers that are not beans get their constructor
 * arguments from it.
 */
public class KtKafkaContextProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Works only after Spring has called setApplicationContext; before that the field is still
        // null.
        return applicationContext.getBean(clazz);
    }
}
