/*
 * Runs the methods marked @Async, the event listeners among them, on threads of their own, so a
 * listener does not hold up the code that published its event: each on a virtual thread, or, for
 * a listener that names boundedEventTaskExecutor, on a small pool whose queue is bounded, so a
 * burst of events such as a bulk role assignment cannot start threads without limit. A listener
 * that runs after its publisher's transaction committed then writes in a transaction of its own.
 */
package com.dravanix.server.spring;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration(proxyBeanMethods = false)
@EnableAsync
public class AsyncEventConfiguration implements AsyncConfigurer {

    private static final int EVENT_THREADS = 4;

    private static final int EVENT_QUEUE_CAPACITY = 1000;

    /**
     * Only taken where it is named, so an executor injected by type stays the one it was. When the
     * queue is full, a further event is refused with TaskRejectedException rather than handled on
     * the publisher's thread; on shutdown the queued events are still handled.
     */
    @Bean(name = "boundedEventTaskExecutor", defaultCandidate = false)
    ThreadPoolTaskExecutor boundedEventTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("event-");
        executor.setCorePoolSize(EVENT_THREADS);
        executor.setMaxPoolSize(EVENT_THREADS);
        executor.setQueueCapacity(EVENT_QUEUE_CAPACITY);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(30);
        return executor;
    }

    /**
     * Runs the writing side of the data room uploads: each upload streams its parts into storage
     * on a thread of its own while the request is read.
     */
    @Bean(name = "fileUploadAsyncTaskExecutor", defaultCandidate = false)
    SimpleAsyncTaskExecutor fileUploadAsyncTaskExecutor() {
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("file-upload-");
        executor.setVirtualThreads(true);
        return executor;
    }

    /**
     * The executor of @Async methods that name none.
     */
    @Override
    public Executor getAsyncExecutor() {
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("async-");
        executor.setVirtualThreads(true);
        return executor;
    }
}
