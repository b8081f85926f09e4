/*
 * ThreadFactory that names each thread with the given name plus a counter starting at 1, e.g.
 * name-1, name-2; the atomic counter keeps names distinct under concurrent creation.
 */
package com.server.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名字命名线程的线程工厂
 */
public class MyTheadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger(0);

    public MyTheadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
