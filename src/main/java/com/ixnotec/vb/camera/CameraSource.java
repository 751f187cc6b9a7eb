/*
 * Lets callers copy the latest image frame into their own buffer.
 */
package com.ixnotec.vb.camera;

public interface CameraSource {
   public int readImageData(final byte[] imageData, int bufferSize);
}
