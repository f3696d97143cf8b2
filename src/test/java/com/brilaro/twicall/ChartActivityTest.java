/*
 * Drives the chart screen through one lifecycle under Robolectric: it checks the plotted series,
 * opens the keypad dialog, turns the speakerphone on and off, and confirms that text-to-speech is
 * shut down once the activity is destroyed. Every step uses the one activity controller returned
 * by start, so the assertions rely on the order of the clicks.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    @Test
    public void showsFourPointsKeypadAndTogglesSpeakerphone() {
        ActivityController<ChartActivity> chart = start(ChartActivity.class, null);
        LineChart lineChart = chart.get().findViewById(R.id.chart);
        assertEquals(1, lineChart.getData().getDataSets().size());
        ILineDataSet points = lineChart.getData().getDataSets().get(0);
        assertEquals(4, points.getEntryCount());
        assertEquals(6f, points.getEntryForIndex(3).getY(), 0f);

        chart.get().findViewById(R.id.btn_dialog_test).performClick();
        // The dialog fragment is added through a fragment transaction, so the test idles the main
        // looper with await until the tag lookup succeeds instead of checking right after the
        // click.
        await(() -> chart.get().getSupportFragmentManager().findFragmentByTag("test") != null);
        assertTrue(((DialogFragment) chart.get().getSupportFragmentManager().findFragmentByTag("test")).getDialog().isShowing());

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        chart.get().findViewById(R.id.btn_audio).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        chart.get().findViewById(R.id.btn_audio).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        // Turning the speakerphone off again must also leave the audio mode at normal, not just
        // clear the speakerphone flag.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The shutdown check comes after the full pause, stop, destroy sequence, so it covers
        // teardown of the text-to-speech engine.
        chart.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
