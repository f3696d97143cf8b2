/*
 * Gathers several trial features on one screen: it draws a fixed line chart, opens the keypad
 * dialog, reads a fixed English text aloud, and turns the speakerphone and voice-call volume on or
 * off. The text-to-speech engine is created near the end of onCreate with this activity as its
 * init listener. onInit picks English when the engine supports it, and onDestroy shuts the engine
 * down again.
 */
package com.brilaro.twicall;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.brilaro.twicall.flagment.KeypadFragment;
import com.brilaro.twicall.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChartActivity extends AppCompatActivity implements TextToSpeech.OnInitListener{

    private static final String TAG = ChartActivity.class.getSimpleName();

    private LineChart lineChart;

    // Text to Speech
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        lineChart = findViewById(R.id.chart);
        // setData writes into lineChart, so it must come after the view lookup above; the legend
        // is styled once the data is in place.
        setData();

        Legend l = lineChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);

        Button btnDialog = findViewById(R.id.btn_dialog_test);
        btnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both newInstance arguments are null, and the dialog is shown under the tag
                // "test" in the support fragment manager.
                KeypadFragment dialogFragment = KeypadFragment.newInstance(null, null);
                dialogFragment.show(getSupportFragmentManager(), "test");

            }
        });

        Button btnSpeech = findViewById(R.id.btn_speach);


        btnSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts as an on/off switch: a tap while speaking stops the speech. Otherwise
                // QUEUE_FLUSH drops anything still queued and starts the text from the beginning.
                if(tts.isSpeaking()) {
                    tts.stop();
                }else{
                    tts.speak("Now you can bring personalized call experiences to your customers quickly " +
                            "and affordably with user context and data at your fingertips. " +
                            "Innovate, streamline, and scale with flexible voice capabilities\u2014all on a reliable, high quality global carrier network, including our own network in the U.S.", TextToSpeech.QUEUE_FLUSH, null);

                }
            }
        });

        // Created after the listeners are attached; the speech button reads this field at tap
        // time, not when it was wired.
        tts = new TextToSpeech(this, this);


        Button btnAudio = findViewById(R.id.btn_audio);
        btnAudio.setOnClickListener(v -> {


            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

            boolean isSpeakerPhone = audioManager.isSpeakerphoneOn();
            // The current speakerphone state decides which way the switch goes.
            if(isSpeakerPhone) {
                Log.d(TAG, "### isSpeakerphoneOff");
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // Turning the speaker off also lowers the voice-call stream by one step; flag 0
                // shows no volume UI.
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
            }else{
                Log.d(TAG, "### isSpeakerphoneOn");
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                Log.d(TAG, "### volume    = " + volume);
                int mode = audioManager.getMode();
                Log.d(TAG, "### mode      = " + mode);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                Log.d(TAG, "### maxVolume = " + maxVolume);
                // Turning the speaker on first raises the voice-call stream to its maximum, so a
                // volume of 3 with a maximum of 7 becomes 7. Only then does it switch to
                // communication mode and enable the speaker.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

                // MODE_IN_COMMUNICATION
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine's service connection made in onCreate.
        tts.shutdown();
        super.onDestroy();
    }

    private void setData() {

        // Four points on y = 2x, from (0,0) to (3,6), form the single data set labelled "data 1".
        ArrayList<Entry> entries = new ArrayList<>();
        entries.add(new Entry(0, 0));
        entries.add(new Entry(1, 2));
        entries.add(new Entry(2, 4));
        entries.add(new Entry(3, 6));

        LineDataSet lineDataSet = new LineDataSet(entries, "data 1");
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);
    }

    @Override
    public void onInit(int status) {
        Log.d(TAG, "### TextToSpeech onInit = " + status);
        // On failure the status is only logged, and later speak calls get no usable engine setup
        // here.
        if (status != TextToSpeech.SUCCESS) {
            // Initialization failed.
            Log.d(TAG, "### TextToSpeech error");
        } else {
            Locale locale = Locale.ENGLISH;

            // isLanguageAvailable returns a non-negative code when the language is supported, with
            // or without a country match, and a negative code when it is missing or unsupported.
            // Only the non-negative case sets English; otherwise the engine keeps its default.
            if (tts.isLanguageAvailable(locale) >= 0){
                tts.setLanguage(locale);
            }
        }

    }
}
