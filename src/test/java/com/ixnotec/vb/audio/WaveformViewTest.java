package com.ixnotec.vb.audio;

import static org.junit.Assert.assertEquals;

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
    public void drawsTheSamplesItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaveformView silent = new WaveformView(activity);
        silent.setLineColor(Color.WHITE);
        silent.setBackgroundColor(Color.BLACK);
        Bitmap flat = draw(silent);
        assertEquals(Color.WHITE, flat.getPixel(10, 50));
        assertEquals(Color.BLACK, flat.getPixel(10, 75));

        WaveformView loud = new WaveformView(activity);
        loud.setLineColor(Color.WHITE);
        loud.setBackgroundColor(Color.BLACK);
        loud.setAudioFormat(AudioFormat.Mono8KPCM16);
        draw(loud);
        // half the full drawing amplitude: the trace runs a quarter height below the middle
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = 0;
            pcm[i + 1] = 8;
        }
        loud.updateAudioData(pcm, pcm.length);
        Bitmap trace = draw(loud);
        assertEquals(Color.WHITE, trace.getPixel(10, 75));
        assertEquals(Color.BLACK, trace.getPixel(10, 50));
    }
}
