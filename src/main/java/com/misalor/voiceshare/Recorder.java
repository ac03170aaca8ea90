package com.misalor.voiceshare;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Can be used to record audio from device microphone. Should be instantiated once per application.
 *
 * If you want diffrent behaviour per activity set an OnRecordingEventListener
 */
public class Recorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    public interface OnRecordingEventListener {

        /* Called when preparing the actual recording and amplitudes dont move */
        public void onRecordPrepare();

        /* Called when recording really starts */
        public void onRecordStart();

        /* Called when the amplitude has changed noticeably, 'amp' is the new amplitude */
        public void onAmplitudeChange(int amp);

        /* Called when recording is finished */
        public void onRecordDone(File outputFile, List<Recording.RecordElement> samples);

        /* Called when recording failed during execution, amplitude bars should be reset  */
        public void onRecordError(String error);

        /* Called when recording failed during execution, amplitude bars should be reset  */
        public void onRecordError(int resourceId);
    }

    private enum RecorderState {
        STARTING, STARTED, STOPPING, STOPPED;
    }

    private static final String TAG = Recorder.class.getSimpleName();

    private static final int TIMER_MSG = 1;
    private static final int TIMER_DELAY = 100;
    private static final int MIN_AMPLITUDE_CHANGE = 100;

    private static final int AUDIO_ENCODER = MediaRecorder.AudioEncoder.DEFAULT;
    private static final int AUDIO_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;
    private static final String AUDIO_FORMAT_SUFFIX = ".mp4";

    private static Recorder instance;

    private int amplitude;
    private long startTime;

    private Context ctx;
    private MediaRecorder recorder;

    private File folder;
    private File recordingFile;

    private OnRecordingEventListener listener;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TIMER_MSG:
                timerTick();
                // recreate message
                mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_MSG), TIMER_DELAY);
                break;

            default:
                super.handleMessage(msg);
            }
        }
    };

    private List<Recording.RecordElement> amplitudesList = new ArrayList<Recording.RecordElement>();

    private RecorderState state = RecorderState.STOPPED;

    private Recorder() {
    }

    /**
     * There is one shared instance, so the listener, context and folder set by one activity stay
     * in effect for every later caller until replaced.
     */
    public static synchronized Recorder getInstance() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    /* Sets the folder which the final recording will be placed */
    public void setOutputFolder(File outputFolder) {
        this.folder = outputFolder;
    }

    /* Set the application context that should be used */
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public void setOnRecordingEventListener(OnRecordingEventListener newListener) {
        this.listener = newListener;
    }

    private void timerTick() {
        if (listener != null && recorder != null) {
            int amp = recorder.getMaxAmplitude();
            // A sample is kept only when the amplitude moves by at least MIN_AMPLITUDE_CHANGE. For
            // example, going from 250 to 320 is skipped, while going from 250 to 350 is recorded
            // and sent to the listener.
            if (Math.abs(amplitude - amp) >= MIN_AMPLITUDE_CHANGE) {
                amplitude = amp;
                listener.onAmplitudeChange(amplitude);
                // Times are uptime milliseconds since recording really started, not wall-clock
                // time, so they are unaffected by clock changes.
                long t = SystemClock.uptimeMillis() - startTime;
                amplitudesList.add(new Recording.RecordElement(t, amplitude));
            }
        }
    }

    private void startTimer() {
        // Pending ticks are removed first so a restart never leaves two tick chains running.
        mHandler.removeMessages(TIMER_MSG);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_MSG), TIMER_DELAY);
    }

    private void stopTimer() {
        mHandler.removeMessages(TIMER_MSG);
    }

    public void startRecording(int maxRecordLength) {
        // check if we have a folder to write to
        if (folder == null || !folder.exists()) {
            folder = UIHelper.getRecordingsFolder(ctx);
        }

        if (folder == null || !folder.exists()) {
            if (listener != null) {
                listener.onRecordError(R.string.no_sd_card_recording);
            }
            return;
        }

        try {
            // Only a STOPPED recorder may start. A second call while STARTING or STARTED reports
            // an error and returns, and a call while STOPPING falls through both branches without
            // starting anything.
            synchronized (this) {
                if (state == RecorderState.STOPPED) {
                    state = RecorderState.STARTING;
                    Log.e(TAG, "Starting recorder");

                    // call start event
                    if (listener != null) {
                        listener.onRecordPrepare();
                    }

                    // The file name is the current time in milliseconds plus ".mp4", for example
                    // 1300000000000.mp4, inside the output folder.
                    recordingFile = new File(folder, System.currentTimeMillis() + AUDIO_FORMAT_SUFFIX);
                    recorder = getRecorder(recordingFile, maxRecordLength);
                    recorder.prepare();
                    recorder.start();
                    Log.e(TAG, "Recorder started");

                    amplitudesList.clear();
                } else if (state == RecorderState.STARTING || state == RecorderState.STARTED) {
                    sendErrorToListener("A recording is already in progress");
                    return;
                }
            }

            // wait a second before the recording is considered started
            Thread.sleep(1000);

            // Thread.sleep(1000) runs outside the lock, so stopRecording can run during the wait
            // and move the state to STOPPING or STOPPED; this block then does nothing, and no
            // timer or onRecordStart fires for a recording that has already ended.
            synchronized (this) {
                // check if the state is still starting ... it could have been stopped in the meantime
                if (state == RecorderState.STARTING) {
                    Log.i(TAG, "Recording started");

                    // ready to start the timer
                    amplitudesList.add(new Recording.RecordElement(0L, 0));
                    startTime = SystemClock.uptimeMillis();
                    amplitude = 0;
                    startTimer();

                    // call start event
                    if (listener != null) {
                        listener.onRecordStart();
                    }

                    state = RecorderState.STARTED;
                }
            }

        } catch (Exception exp) {
            Log.e(TAG, "startRecording", exp);
            // A start that failed frees its MediaRecorder and leaves the recorder STOPPED, ready
            // for the next recording.
            synchronized (this) {
                if (state == RecorderState.STARTING) {
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    state = RecorderState.STOPPED;
                }
            }
            sendErrorToListener(exp.getMessage());
        }
    }

    private MediaRecorder getRecorder(File outFile, int maxRecordLength) {
        MediaRecorder r = new MediaRecorder();
        r.setOnErrorListener(this);
        r.setOnInfoListener(this);
        r.setAudioSource(AUDIO_SOURCE);
        r.setOutputFormat(AUDIO_FORMAT);
        r.setAudioEncoder(AUDIO_ENCODER);
        r.setOutputFile(outFile.getAbsolutePath());
        // The maximum length is in milliseconds. When it is reached, onInfo receives
        // MAX_DURATION_REACHED and stops the recording.
        r.setMaxDuration(maxRecordLength);

        return r;
    }

    public void stopRecording() {
        synchronized (this) {
            // Calling this while already STOPPED or STOPPING does nothing, so repeated stops, from
            // the user or from onInfo, are harmless.
            if (state == RecorderState.STARTED || state == RecorderState.STARTING) {
                state = RecorderState.STOPPING;
                Log.i(TAG, "stop recording");
                stopTimer();

                try {
                    // stop() finishes the output file; release() runs even when stop() fails. A
                    // failure in either is only logged, so the state still reaches STOPPED and a
                    // new recording can start.
                    try {
                        recorder.stop();
                    } finally {
                        recorder.release();
                    }
                } catch (Throwable thr) {
                    // try to swallow it
                    Log.e(TAG, thr.getMessage(), thr);
                }
                recorder = null;

                if (listener != null) {
                    // The amplitude is reset to 0 before onRecordDone so that amplitude displays
                    // fall back to rest.
                    listener.onAmplitudeChange(0);
                    // The listener gets a copy of the samples, so a later startRecording clearing
                    // amplitudesList does not alter the list already handed out.
                    listener.onRecordDone(recordingFile, new ArrayList<Recording.RecordElement>(amplitudesList));
                }
                recordingFile = null;
                state = RecorderState.STOPPED;
            }
        }
    }

    public boolean isRecording() {
        return state == RecorderState.STARTING || state == RecorderState.STARTED;
    }

    private void sendErrorToListener(String msg) {
        if (listener != null) {
            listener.onRecordError(msg);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        try {
            switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                Log.i(TAG, "Max recording length reached");
                stopRecording();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                Log.i(TAG, "Max recording filesize reached");
                stopRecording();
                break;
            default:
                Log.e(TAG, "Unknown recording error: " + what);
                break;
            }
        } catch (Throwable thr) {
            UIHelper.logException(thr, TAG);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // The recording ends here: the timer stops, the MediaRecorder is freed and a new
        // recording may start.
        synchronized (this) {
            stopTimer();
            recorder = null;
            state = RecorderState.STOPPED;
        }
        mr.reset();
        mr.release();
        Log.e(TAG, String.format("Error while recording (what=%s, extra=%s", what, extra));
        sendErrorToListener("Error while recording");
    }

}
