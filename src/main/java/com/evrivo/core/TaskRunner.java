package com.evrivo.core;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on an executor and shuts it down.
 * A task may carry a tag, which is current while the task runs.
 */
public class TaskRunner {

    private final ExecutorService executor;
    private Object currentTag;

    public TaskRunner(ExecutorService service) {
        this.executor = service;
    }

    public Object getCurrentTag() {
        return currentTag;
    }

    public void execute(Runnable task) {
        // Tasks are dropped without notice once the executor has terminated. executeWithTag does
        // not make this check.
        if (!executor.isTerminated()) {
            executor.submit(task);
        }
    }

    public void executeWithTag(final Runnable task, final Object tag) {
        if (tag != null) {
            // The tag is a single field shared by all tasks. It is cleared only when the task
            // returns normally, so a task that throws leaves its tag set.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    currentTag = tag;
                    task.run();
                    currentTag = null;
                }
            });
        } else {
            executor.submit(task);
        }
    }

    public void shutdown() {
        // Running tasks are interrupted and queued tasks are dropped.
        executor.shutdownNow();
    }
}
