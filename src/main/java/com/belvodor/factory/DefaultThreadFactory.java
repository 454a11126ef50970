/*
 * Creates threads named by a format string filled with a counter, so threads from one factory get
 * distinct numbered names.
 */
package com.belvodor.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread by the given format with a running number starting at 1.
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String nameFormat;

    public DefaultThreadFactory(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement hands out 1, 2, 3 to successive threads even under concurrent calls, so
        // a format "consumer-pool-%d" names the first thread consumer-pool-1.
        return new Thread(runnable, String.format(nameFormat, threadNumber.getAndIncrement()));
    }
}
