/*
 * Makes virtual threads through one shared factory and names each one by passing a running
 * counter, starting at zero, to the caller's name function, so successive threads are named from
 * 0, 1, 2 and so on.
 */
package ch.jaldania.common.clients.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

public class DaemonThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(0);
    private final IntFunction<String> nameBuilder;
    private final ThreadFactory factory = Thread.ofVirtual().factory();

    public DaemonThreadFactory(IntFunction<String> nameBuilder) {
        this.nameBuilder = nameBuilder;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        var newThread = factory.newThread(runnable);
        // getAndIncrement returns the value before adding one, so the first thread's name is built
        // from 0, and concurrent calls each get a distinct number.
        newThread.setName(nameBuilder.apply(threadCounter.getAndIncrement()));
        return newThread;
    }

    @Override
    public String toString() {
        return "DaemonThreadFactory{" +
                "threadCounter=" + threadCounter.get() +
                '}';
    }
}
