/*
 * Orders tasks for a queue: a higher priority number comes first, and among equal priorities the
 * earlier creation time comes first.
 */
package sk.dordaro.android.eBookReader.ebook;

import java.util.Comparator;

public class TaskPriorityComparator implements Comparator<Task>
{
    @Override
    public int compare(Task lhs, Task rhs)
    {
        int lpr = 0;
        int rpr = 0;
        long ltime = 0L;
        long rtime = 0L;
        // A null task counts as priority 0 at time 0, so it ranks after any priority-1 task.
        if (lhs != null) {
            lpr = lhs.getPriority();
            ltime = lhs.getTime();
        }
        if (rhs != null) {
            rpr = rhs.getPriority();
            rtime = rhs.getTime();
        }
        int priorityDiff = rpr - lpr; // higher priority ranks first
        if (priorityDiff == 0) {
            return Long.compare(ltime, rtime); // earlier tasks rank first if priorities are same
        }
        return priorityDiff;
    }
}
