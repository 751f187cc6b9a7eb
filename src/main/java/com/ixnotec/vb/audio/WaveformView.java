/*
 * Draws a scrolling waveform of 16-bit audio, with one stored sample per horizontal pixel.
 * updateAudioData converts incoming bytes to shorts and keeps every Nth sample, so that
 * windowSizeInSamples samples span the view width. It pushes them into a circular buffer sized to
 * the width and posts a redraw for each one. While the buffer is filling, drawWaveform redraws it
 * from slot 0; once it is full, it shifts the previous frame's bitmap left and draws at most
 * nScrollStep new points, invalidating again until mReadIndex catches up with mWriteIndex. Buffer
 * access on both sides goes through methods synchronized on the view.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Class to draw and animate audio waveform
 */
public class WaveformView extends View
{
    private final static String TAG = WaveformView.class.getSimpleName();
    private static final int DEFAULT_LINE_THICK = 3;
    /**
     * Sample magnitude that maps to the top or bottom edge: y = sample / 4096 * half height + half
     * height. On a 200-pixel view, 2048 lands at 150 and -4096 at 0; larger magnitudes fall
     * outside the view.
     */
    private static final float MAX_AMPLITUDE_TO_DRAW = 4096.0f;
    
    /**
     * Default cap on how many new samples are drawn per frame once the view is scrolling.
     */
    private static final int SCROLL_STEP_PLOTS = 10;
    private static final int TIME_WINDOW_SHOWN_DEFAULT = 5;
    
    // Paint for drawing the visualizer
    private final Paint mPaint ;

    /**
     * Stored here rather than as the View background; the draw code paints it on each frame.
     */
    private int mBkColor = Color.rgb(1, 63, 78);
    
    private int nTimeWindowShown = TIME_WINDOW_SHOWN_DEFAULT;
   
    // Buffer to store the audio byte values
    private short[] mAudioBuffer;
    private int mCountSamples ;
    private int mWriteIndex ;
    private int mReadIndex ;
    /**
     * Number of source samples that the view width represents, recomputed as frequency times
     * window seconds; the subsampling step is derived from it.
     */
    private int windowSizeInSamples = 40000;
    
    private AudioFormat audioFormat ;
    /**
     * Last rendered frame, shifted left to form the base of the next scrolled frame.
     */
    private Bitmap savedBitmap;
    /**
     * Pixel position of the last drawn point; -1 means none yet, so the next point starts a new
     * line instead of connecting.
     */
    float lastX;
    float lastY ;
    private int nScrollStep ;

    public WaveformView(Context context)
    {
        this(context, null, 0);
    }

    public WaveformView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        savedBitmap = null;
        nScrollStep = SCROLL_STEP_PLOTS;

        mCountSamples = 0;
        mWriteIndex = 0;
        mReadIndex = 0;
        lastX = -1;
        lastY = -1;

        audioFormat = AudioFormat.Mono8KPCM16;
        
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(28, 184, 243));
        mPaint.setStrokeWidth(DEFAULT_LINE_THICK);
        mPaint.setAntiAlias(true);
        
        setAudioFormat(audioFormat);
        reset();
    }
    
    /**
     * Does not call the superclass, so only the fill color painted by onDraw changes.
     */
    @Override
    public void setBackgroundColor(int bkColor)
    {
        mBkColor = bkColor;
    }
    
    
    public void setLineColor(int color)
    {
        mPaint.setColor(color);
    }
    
    public void setLineThick(int nLineThick)
    {
        mPaint.setStrokeWidth(nLineThick);
    }
    
    /**
     * Non-positive values are ignored; a longer window raises the subsampling step, so more audio
     * fits in the same width.
     */
    public void setWindowShownTime(int nSec)
    {
        if (nSec > 0) {
            nTimeWindowShown = nSec;
            
            windowSizeInSamples = audioFormat.getFrequency() * nTimeWindowShown ;
        }
    }
    
    public void setScrollStep(int nStep)
    {
        nScrollStep = nStep;
    }
    
    /**
     * Keeps the buffer array and its contents; with the count at zero, onDraw shows a flat line
     * until new samples arrive.
     */
    public synchronized void reset()
    {
        mCountSamples = 0;
        mWriteIndex = 0;
        mReadIndex = 0;
        lastX = -1;
        lastY = -1;
        savedBitmap = null;
    } 
    
    void setAudioFormat(AudioFormat audioFormat)
    {
        this.audioFormat = audioFormat;
        windowSizeInSamples = audioFormat.getFrequency() * nTimeWindowShown ;
    }
    
    /**
     * The write index advances before the store, so mWriteIndex always points at the newest sample
     * and the first sample lands in slot 1. The count stops at the buffer length, and
     * postInvalidate lets the producer call this off the UI thread.
     */
    synchronized void addAudioSample(short sample)
    {
        if (mAudioBuffer != null && mAudioBuffer.length > 0) {
            mWriteIndex = (mWriteIndex + 1) % mAudioBuffer.length;
            mAudioBuffer[mWriteIndex] = sample;
            if (mCountSamples < mAudioBuffer.length) {
                mCountSamples ++ ;
            }
            else
                mCountSamples = mAudioBuffer.length;

            postInvalidate();
        }
    }

    /**
     * Adds new audio data to the waveform, sub-sampled to fit the view width
     */
    synchronized void updateAudioData(final byte[] bytes, int nSize)
    {
        // Allocated lazily because the width is only known after layout. If the view is still zero
        // wide the array is empty, the samples are ignored, and the next call tries again.
        if (mAudioBuffer == null || mAudioBuffer.length == 0) {
            mAudioBuffer = new short[getWidth()];
            mWriteIndex = 0;
            mCountSamples = 0;
        }

        if (bytes != null && bytes.length > 0 && mAudioBuffer.length > 0) {
            short[] audioBuffer = AudioUtils.convToShortArr(bytes);

            // A 40000-sample window on a 400-pixel view keeps every 100th sample; a view wider
            // than the window gives 0, which is raised to 1 so every sample is kept.
            int nSubSampleStep = windowSizeInSamples / mAudioBuffer.length ;
            
            if (nSubSampleStep == 0)
                nSubSampleStep = 1;
            
            for (int i = 0; i < audioBuffer.length; i += nSubSampleStep)
                addAudioSample(audioBuffer[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Draw background color for audio visualizer
        canvas.drawColor(mBkColor);
        if (mCountSamples > 0 ) {
            drawWaveform(canvas);
        }
        else {
            // draw dummy horizontal line
            float cx = getWidth() ;
            float cy = getHeight() / 2.0f;

            canvas.drawLine(0, cy, cx, cy, mPaint);
        }
    }

    /**
     * Draw all audio data. 
     */
    private synchronized void drawWaveform(Canvas canvas)
    {
        float cx = getWidth() ;
        float cy = getHeight() ;
        float cym = cy / 2;

        // draw byte value one by one
        Bitmap newBitmap = Bitmap.createBitmap((int)cx, (int)cy, Bitmap.Config.ARGB_4444);
        
        final Canvas bmCanvas = new Canvas(newBitmap);
        
        // if the buffer is not full yet, draw the whole audio from the beginning
        if (mCountSamples < mAudioBuffer.length) {
            // restart drawing from the beginning
            lastX = -1 ;
            lastY = -1;
            
            // the oldest sample sits mCountSamples - 1 slots behind the newest
            int index = (mWriteIndex + 1 - mCountSamples + mAudioBuffer.length) % mAudioBuffer.length;
            float x = 0;
            
            do {
                float y = (((mAudioBuffer[index]) / MAX_AMPLITUDE_TO_DRAW) * cym) + cym;
                if (lastX != -1) {
                    bmCanvas.drawLine(lastX, lastY, x, y, mPaint);
                }
                lastX = x;
                lastY = y;
                // increasing these index values
                index = (index + 1) % mAudioBuffer.length;
                ++x;
                
            } while(x < cx && index != (mWriteIndex + 1) % mAudioBuffer.length);
         
            // The copy is taken before the flat padding lines are drawn, so the scroll base holds
            // only real samples.
            savedBitmap = Bitmap.createBitmap(newBitmap);

            // padding with zeros untill the screen is filled
            if (x < cx) {
                bmCanvas.drawLine(lastX, lastY, x, cym, mPaint);
                bmCanvas.drawLine(x, cym, cx, cym, mPaint);
            }
            
            // Marks everything drawn so far as consumed; scrolling continues from here once the
            // buffer fills.
            mReadIndex = mWriteIndex ;
            
        }
        // full data size, so draw by scrolling
        else {
            int nReadStep = 0;
            int index = mReadIndex;
            
            // Counts the unread samples, capped at nScrollStep.
            while (index != mWriteIndex && nReadStep < nScrollStep) {
                index = (index + 1) % mAudioBuffer.length;
                ++nReadStep;
            } 
            
            // if there is new data, cause it to be drawed
            if (nReadStep > 0) {

                float curX = 0.0f;
                float draw_cx = 0.0f;
                
                // scroll so that the new samples fit up to the last pixel
                curX += (cx - 1 - lastX - nReadStep);
                // Clamping to zero keeps the old image from moving right. With a width of 400,
                // lastX 399 and 10 new samples, curX is -10: the old frame shifts 10 pixels left,
                // lastX becomes 389, and new points go at 390 to 399.
                curX = Math.min(0, curX);
                
                // copy the last bitmap
                if (savedBitmap != null) {
                    bmCanvas.drawBitmap(savedBitmap, curX, 0, mPaint);
                }
                lastX = lastX + curX;
                draw_cx = lastX + 1;
                
                // Draw line with data fit to step range
                int nIdx = 0;
                
                // Stops at the right edge; mReadIndex advances only for drawn points.
                while (draw_cx < cx && nIdx < nReadStep) {
                    float y = (((mAudioBuffer[mReadIndex]) / MAX_AMPLITUDE_TO_DRAW) * cym) + cym;

                    if (lastX != -1) {
                        bmCanvas.drawLine(lastX, lastY, draw_cx, y, mPaint);
                    }
                    lastX = draw_cx;
                    lastY = y;
                    mReadIndex = (mReadIndex + 1) % mAudioBuffer.length;
                    
                    ++draw_cx;
                    ++nIdx;
                }
                // The new frame itself, not a copy, becomes the base for the next shift.
                savedBitmap = newBitmap;
            }
            else if (savedBitmap != null) {
                // nothing new: show the last frame again
                bmCanvas.drawBitmap(savedBitmap, 0, 0, mPaint);
            }
        }
        
        canvas.drawColor(mBkColor);
        canvas.drawBitmap(newBitmap, 0, 0, mPaint);
        
        // Calling invalidate during drawing schedules another frame, so the view keeps scrolling
        // until the backlog is drawn.
        if (mReadIndex != mWriteIndex){
            invalidate();
        }
    }
    
}
