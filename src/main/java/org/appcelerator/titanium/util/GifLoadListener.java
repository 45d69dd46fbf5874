/*
 * Receives GifLoadManager results: bytes with the request id, or failure.
 */
package org.appcelerator.titanium.util;

public interface GifLoadListener {
    public void loadBufferFinished(int id, byte[] buffer);
    public void loadBufferFailed();
}
