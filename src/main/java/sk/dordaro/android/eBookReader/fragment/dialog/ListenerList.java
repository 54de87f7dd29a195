package sk.dordaro.android.eBookReader.fragment.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for event handling
 *
 */
public class ListenerList<L>
{
    /**
     * Handler for firing an event to the passed listener
     *
     * @param <L>
     */
    public interface FireHandler<L> {
        /**
         * Fires the event to the passed on listener
         *
         * @param listener
         */
        public void fireEvent(L listener);
    }

    /**
     * Duplicate adds are kept and receive the event once per add; remove() takes out one copy.
     */
    public List<L> listenerList = new ArrayList<L>();

    /**
     * Add an event listener
     *
     * @param listener The event listener to add
     */
    public void add(L listener)
    {
        listenerList.add(listener);
    }

    /**
     * Fire an event to all the listeners
     *
     * @param fireHandler
     */
    public void fireEvent(FireHandler<L> fireHandler)
    {
        // Iterates over a copy so listeners may add or remove listeners while an event is being
        // fired.
        for (L listener : cloneListeners()) {
            fireHandler.fireEvent(listener);
        }
    }

    /**
     * Gets a clone of the event list used for firing. This clone list must only be
     * used for iteration and not modification
     *
     * @return Returns a clone of the listener list
     */
    private List<L> cloneListeners()
    {
        return new ArrayList<L>(listenerList);
    }

    /**
     * Returns the event listeners list.
     *
     * @return The event listener list
     */
    public List<L> getListenerList()
    {
        // Returns the live list, not a copy.
        return listenerList;
    }

    /**
     * Remove an event listener
     *
     * @param listener
     */
    public void remove(L listener)
    {
        listenerList.remove(listener);
    }

}
