/*
 * Passes audio chunks from producers to a consumer through an unbounded blocking queue:
 * createAudioChunk copies data into a new chunk and appends it, and getAudioChunk waits for the
 * oldest one.
 */
package com.ixnotec.vb.epd;

import java.util.concurrent.LinkedBlockingDeque;

public class EPDAudioSourceImpl implements EPDAudioSource {
	private LinkedBlockingDeque<EPDAudioChunk> audioChunkList = new LinkedBlockingDeque<EPDAudioChunk>(); 
	
	private boolean bRunning = false;
	public EPDAudioSourceImpl() {
	}
	
	public void startAudioSource() {
		audioChunkList.clear();
	    bRunning = true;
	}
	
	/**
	 * Blocks until a chunk is queued; returns null if the waiting thread is interrupted.
	 */
	public EPDAudioChunk getAudioChunk() {
		try {
			return audioChunkList.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
	    }
	
	    return null;
	}

	/**
	 * The chunk is queued whether or not the source is running.
	 */
	public EPDAudioChunk createAudioChunk(byte[] chunk, int size, int frequency, int nChannel, int bitsPerSample) {
		EPDAudioChunk chunkObject = new EPDAudioChunk(chunk, size, frequency, nChannel, bitsPerSample);
		audioChunkList.add(chunkObject);
		return chunkObject;
	}
	
	/**
	 * Chunks not yet taken are discarded.
	 */
	public void stopAudioSource() {
	    bRunning = false;
		audioChunkList.clear(); 
	}
	
	public boolean isActive() {
		return bRunning;
	}
}
