/*
 * Holds a private copy of one block of audio bytes with its format and length in milliseconds.
 * Both constructors copy the input and compute duration as bytes*1000 over bytes per second; with
 * no usable input the defaults of 8000 Hz, mono, 16-bit remain, with null data and zero duration.
 */
package com.ixnotec.vb.epd;

public class EPDAudioChunk {
	private byte[] bytesData = null; 
	private int frequency = 8000;
	private int nChannel = 1;
	private int bitsPerSample = 16;
	private int duration = 0;

	public EPDAudioChunk(byte[] chunk, int frequency,	int nChannel, int bitsPerSample) {
		if(chunk != null) {
			//clone the audio chunk
			bytesData = new byte[chunk.length];
			System.arraycopy(chunk, 0, bytesData, 0, chunk.length); 
			
			this.frequency = frequency;
			this.nChannel = nChannel;
			this.bitsPerSample = bitsPerSample;
			
			// Example: 16000 bytes at 8000 Hz mono 16-bit is 16000 bytes per second, so 1000 ms;
			// integer division truncates, and a zero bytes-per-second value throws
			// ArithmeticException.
			int bps = frequency * nChannel * bitsPerSample/8;
			this.duration = chunk.length*1000 / bps; 
		}
	}

	/*
	 * Extract audio data from the given byte buffer
	 * @param bytesChunk	byte buffer containing the audio data		
	 * @param nSize			number of audio bytes to extract from the buffer - this can be greater than the size of the given buffer
	 * @param frequency		audio sampling rate
	 * @param nChannel		number of channel (1=Mono)
	 * @param bitsPerSample	bits per audio sample
	 */
  public EPDAudioChunk(byte[] bytesChunk, int nSize, int frequency,	int nChannel, int bitsPerSample) {
  	if(bytesChunk != null && nSize > 0) {
  		// An nSize larger than the array is clamped: a 3200-byte buffer with nSize 5000 at 8000 Hz
  		// mono 16-bit stores 3200 bytes, 200 ms.
  		int iSize = Math.min(bytesChunk.length, nSize);
  		
      //read nSize bytes of data
			bytesData = new byte[iSize];
			System.arraycopy(bytesChunk, 0, bytesData, 0, iSize); 
			
      this.frequency = frequency;
  		this.nChannel = nChannel;
  		this.bitsPerSample = bitsPerSample;

  		int bps = frequency * nChannel * bitsPerSample/8;
      this.duration = iSize*1000 / bps; 
  	}
	}

	public int getDuration() {
		return this.duration;
	}
	
  /**
   * Returns the internal array, so changes made by the caller alter this chunk.
   */
  public byte[] getBytesData() {
		return this.bytesData;
	}

	public int getFrequency() {
		return this.frequency;
	}
	
	public int getnChannel() {
		return this.	nChannel;
	}

	public int getBitsPerSample() {
		return this.bitsPerSample;
	}
}
