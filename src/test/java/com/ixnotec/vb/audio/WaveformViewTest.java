package com.ixnotec.vb.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformViewTest {

    private static Bitmap draw(WaveformView view) {
        view.measure(100, 100);
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheSamplesGivenAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaveformView view = new WaveformView(activity);
        view.setLineColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setAudioFormat(AudioFormat.Mono8KPCM16);
        // half the full drawing amplitude: the trace runs a quarter height below the middle
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = 0;
            pcm[i + 1] = 8;
        }
        // before layout the view is zero wide and ignores the samples
        view.updateAudioData(pcm, pcm.length);
        Bitmap flat = draw(view);
        assertEquals(Color.WHITE, flat.getPixel(10, 50));
        assertEquals(Color.BLACK, flat.getPixel(10, 75));

        view.updateAudioData(pcm, pcm.length);
        Bitmap trace = draw(view);
        assertEquals(Color.WHITE, trace.getPixel(10, 75));
        assertEquals(Color.BLACK, trace.getPixel(10, 50));
        // once the buffer is full the trace scrolls in steps; redraws after the last step keep it
        view.updateAudioData(pcm, pcm.length);
        view.updateAudioData(pcm, pcm.length);
        Bitmap again = null;
        for (int i = 0; i < 12; i++) again = draw(view);
        // the whole backlog is drawn, so the view stops asking for frames
        shadowOf(view).clearWasInvalidated();
        draw(view);
        assertFalse(shadowOf(view).wasInvalidated());
        assertEquals(Color.WHITE, again.getPixel(10, 75));
        assertEquals(Color.BLACK, again.getPixel(10, 50));
    }
}
