package snap.task;

import java.io.Serializable;

/**
 * A unit of work for a task manager.
 */
public interface Task extends Serializable {

    /** Does the work of the task. */
    void execute();
}
