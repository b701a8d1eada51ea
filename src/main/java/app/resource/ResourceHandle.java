/*
 * A Closeable whose close() declares no IOException, so try-with-resources needs no catch for it.
 */
package app.resource;

import java.io.Closeable;

public interface ResourceHandle extends Closeable
{
    @Override
    void close();
}
