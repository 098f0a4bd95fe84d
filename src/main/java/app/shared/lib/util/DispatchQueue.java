package app.shared.lib.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named background queue: tasks run one after another on a single daemon thread that bears the
 * queue's name. The thread starts with the first task.
 */
public class DispatchQueue extends ThreadPoolExecutor {

    public DispatchQueue(String name) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
