package com.renretec.linkserver.statistics;

import java.io.IOException;

/**
 * Persistent storage behind one statistics channel, obtained from StatisticsStorageProvider by
 * channel id.
 */
public interface StatisticsStorage
{
    /**
     * Checks if storage (file, directory, etc) already exists.
     */
    public boolean exists();

    /**
     * Destroys storage (removes files, etc).
     *
     * @throws IOException if storage can't be destroyed.
     */
    public void destroy() throws IOException;

    /**
     * Moves statistics base to the specified path.
     *
     * @param to new statistics path.
     * @throws IOException if moving fails.
     */
    public void move(String to) throws IOException;
}
