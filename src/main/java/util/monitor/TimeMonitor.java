package util.monitor;

/**
 * ConnMonitor measures these times with System.currentTimeMillis, so its values are in
 * milliseconds.
 */
public interface TimeMonitor {

    /**
     * Check if we are connected
     * @return true if we are connected
     */
    public boolean isConnected();       // am i connected?

    /**
     * Set the connected flag to true. If you were not connected already,
     * then record the connection time
     */
    public void connected();    // remember my connected state

    /**
     * Set the connected flag to false. If you were already connected,
     * then record down the duration time
     */
    public void disconnected(); // remember my disconnected state

    /**
     * Get the connection time of this session
     * @return 0 if we are disconnected, or time duration from last connection
     */
    public long getConnTime();  // the connection time of this session

    /**
     * Get the total duration time from all sessions of this execution
     * @return time duration from all connections, including the current one if connected
     */
    public long getDurTime();   // the duration time from all sessions
}
