package snap.task;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task manager that executes the tasks added to it on a fixed number of daemon threads.
 */
public class TaskManagerAsynchronous<T extends Task> {

    // Log
    private static final Logger log = LoggerFactory.getLogger(TaskManagerAsynchronous.class);

    // The tasks waiting for a thread
    private final LinkedBlockingQueue<T> tasks = new LinkedBlockingQueue<>();

    /**
     * Creates a task manager with the given number of threads.
     */
    public TaskManagerAsynchronous(int threads)
    {
        for (int t = 0; t < threads; t++) {
            Thread thread = new Thread(this::work, "TaskManagerAsynchronous-" + t);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Queues a task for one of the threads.
     */
    public void addTask(T task)
    {
        tasks.add(task);
    }

    // Executes queued tasks until the program ends
    private void work()
    {
        while (true) {
            try {
                tasks.take().execute();
            }
            catch(InterruptedException e) {
                return;
            }
            catch(RuntimeException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
