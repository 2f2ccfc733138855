package com.fenrimex.cmf.frame.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务管理
 * Runs GenericTasks and keeps them, so that cancelAllTask cancels every task it started.
 */
public class TaskHelper {
    private final List<GenericTask<?>> tasks = new ArrayList<GenericTask<?>>();

    public <T> void execute(GenericTask<T> genericTask) {
        tasks.add(genericTask);
        genericTask.execute();
    }

    public <T> void execute(GenericTask<T> genericTask, T... params) {
        tasks.add(genericTask);
        genericTask.execute(params);
    }

    public void cancelAllTask() {
        for (GenericTask<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
