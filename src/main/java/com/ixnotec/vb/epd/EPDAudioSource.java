/*
 * Contract for a startable audio source whose chunks producers create and consumers take.
 */
package com.ixnotec.vb.epd;

public interface EPDAudioSource {
	public boolean isActive();
	public void startAudioSource();
	public void stopAudioSource(); 
	public EPDAudioChunk getAudioChunk();
	public EPDAudioChunk createAudioChunk(byte[] chunk, int size, int frequency, int nChannel, int bitsPerSample);
}
