package com.misalor.voiceshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.misalor.voiceshare.domain.Recording.RecordElement;
import com.misalor.voiceshare.view.util.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Displays the magnitude of either the latest recording 
 * or of the currently playing.
 */
public class WaveDisplayView extends View {
	
	private static final String TAG = WaveDisplayView.class.getSimpleName();
	
	/**
	 * Sampling rate of the display stream.
	 */
	private static final int UPDATE_INTERVAL = 50;
	
	private static final int MIN_POINTS_IN_DISPLAY = 100;
	
	private static final int COLOR = 0xFF99FF99;
	private static final int TIME_COLOR = Color.WHITE;
	private static final int TIME_LINE_WIDTH = 2;
	
	private static final int VISIBLE_DURATION = 5000;
	
	private ScheduledFuture<?> updateTimer;
	
	/**
	 * Runs makeStep every UPDATE_INTERVAL ms while recording; the task touches wavePoints off the
	 * UI thread and only posts the redraw. The methods that touch wavePoints are synchronized, as
	 * the executor, the recorder's thread and the UI thread all reach them. The executor is shut
	 * down when the view leaves its window.
	 */
	private ScheduledThreadPoolExecutor threadExecutor = new ScheduledThreadPoolExecutor(5);
	
	private float newY;
	private int middleY;
	private boolean lineIsOnTop;
	private float maxMagnitude;
	private float magnitudeRatio;
	
	/**
	 * Catches everything so one failed step doesn't kill the fixed-rate schedule, which stops for
	 * good once a run throws.
	 */
	private Runnable updateTask = new Runnable(){
		public void run() {
			try {
				makeStep();
			} catch (Throwable thr) {
				UIHelper.logException(thr, TAG);
			}
		}
	};
	
	private List<Float> wavePoints = new ArrayList<Float>();
	private List<RecordElement> recordElements = null;
	
	/**
	 * How much the horizontal should be moved at each step.
	 */
	private float deltaX = TIME_LINE_WIDTH;
	
	private Paint recordPaint;
	private Paint timePaint;
	
	private Handler handler = new Handler();

	/**
	 * C'tor.
	 * @param context
	 * @param attrs
	 */
	public WaveDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		recordPaint = new Paint();
		recordPaint.setColor(COLOR);
		timePaint = new Paint();
		timePaint.setColor(TIME_COLOR);
		timePaint.setStrokeWidth(TIME_LINE_WIDTH);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		middleY = h/2;
		// Width split into MIN_POINTS_IN_DISPLAY steps, so a live recording scrolls one step per
		// sample; e.g. 480 px gives 4.8 px.
		deltaX = w/(float)MIN_POINTS_IN_DISPLAY;
	}

	/**
	 * Makes a step updating the wave. 
	 */
	private synchronized void makeStep() {
		float y;
		if(lineIsOnTop){
			// Points go in turns above and below the centre line, half the scaled magnitude each
			// way, so the trace zig-zags around middleY.
			y = getHeight() - middleY + newY/2;
		}else{
			y = getHeight() - middleY - newY/2;
		}
		wavePoints.add(y);
		lineIsOnTop = !lineIsOnTop;
		// Called from the executor thread, so the redraw has to be posted through the handler.
		invalidateOnUiThread();
	}
	
	/**
	 * Method to redraw the view from non-UI thread.
	 */
	private void invalidateOnUiThread(){
		handler.post(new Runnable(){
			public void run() {
				invalidate();
			}
		});
	}
	
	/**
	 * Sets the recording to be displayed.
	 * @param recordElements
	 * @param maxMagnitude
	 */
	public void setRecording(List<RecordElement> recordElements, int maxMagnitude){
		this.recordElements = recordElements;
		// Playback is rebuilt from these elements on every onDraw; until then the live points stay
		// in place.
		this.maxMagnitude = maxMagnitude;
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		try {
			canvas.drawLine(0, middleY, getWidth(), middleY, timePaint);
			
			// Needs at least two elements, since the loop reads the next element to know when the
			// current one ends.
			if(recordElements!=null && recordElements.size()>1){
				lineIsOnTop = false;
				// A maxMagnitude of zero gives an infinite ratio here, and the thrown or odd
				// values are only logged by the catch below.
				magnitudeRatio = getHeight()/(float)maxMagnitude;
				
				wavePoints.clear();
				int idx = 0;
				RecordElement element = recordElements.get(idx);
				RecordElement nextElement = recordElements.get(1);
				long time = 0;
				long maxTime = recordElements.get(recordElements.size()-1).getTime();
				
				// Resamples the recording at UPDATE_INTERVAL steps, holding each element's value
				// until the next element's time, the same rate the live trace uses; e.g. a 1000 ms
				// recording yields about 20 points.
				while(time <= maxTime){
					if(time>=nextElement.getTime()){
						idx++;
						// The last element only marks the end time and is never drawn as a value.
						if((idx+1)>=recordElements.size()){
							break;
						}
						element = nextElement;
						nextElement = recordElements.get(idx+1);
					}
					
					float y = element.getValue() * magnitudeRatio / 2;
					if(lineIsOnTop){
						y=middleY+y;
					}else{
						y=middleY-y;
					}
					
					wavePoints.add(y);
					lineIsOnTop = !lineIsOnTop;
					time += UPDATE_INTERVAL;
				}
				
				// Pads both ends with flat points to at least MIN_POINTS_IN_DISPLAY, so a short
				// recording sits in the middle and doesn't stretch across the view.
				while(wavePoints.size()<MIN_POINTS_IN_DISPLAY){
					wavePoints.add(0, (float)middleY);
					wavePoints.add((float)middleY);
				}
				
				deltaX = getWidth() / (float)wavePoints.size();
			}
			
			if(wavePoints.size()>1){
				float xPos = getWidth();
				// Draws from the right edge leftward, newest point first, and stops once it passes
				// x = 0, so older live points scroll off.
				for(int i=wavePoints.size()-1; i>0; i--){
					float x1 = xPos;
					xPos -= deltaX;
					float x2 = xPos;
					float y1 = wavePoints.get(i);
					float y2 = wavePoints.get(i-1);
					canvas.drawLine(x1, y1, x2, y2, recordPaint);
					if(xPos<0){
						break;
					}
				}
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}
	
	/**
	 * Called on start recording.
	 * @param startMagnitude
	 * @param maxMagnitude
	 */
	public synchronized void onRecordStart(int startMagnitude, int maxMagnitude){
		this.maxMagnitude = maxMagnitude;
		// getHeight() is 0 before layout, which makes the ratio and every live amplitude 0.
		magnitudeRatio = (float)getHeight()/maxMagnitude;
		newY = startMagnitude * magnitudeRatio;
		// The live trace spaces its points by the width again, whatever a played recording used.
		deltaX = getWidth()/(float)MIN_POINTS_IN_DISPLAY;
		wavePoints.clear();
		wavePoints.add((float)middleY);
		wavePoints.add(middleY + newY/2);
		recordElements = null;
		lineIsOnTop = false;
		// A second start without a stop schedules another timer and loses the first handle, so
		// onRecordStop can cancel only the newest.
		updateTimer = threadExecutor.scheduleAtFixedRate(updateTask, UPDATE_INTERVAL, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Called on stop recording.
	 */
	public synchronized void onRecordStop(){
		if(updateTimer!=null){
			updateTimer.cancel(false);
			updateTimer=null;
		}
		if(wavePoints.size()>0){
			// Closes the trace back on the centre line.
			wavePoints.add((float)middleY);
			invalidateOnUiThread();
		}
	}
	
	/**
	 * Called on magnitude change.
	 * @param magnitude
	 */
	public void onMagnitudeChange(int magnitude) {
		newY = magnitude * magnitudeRatio;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		threadExecutor.shutdownNow();
	}
	
	/**
	 * Clears the display.
	 */
	public synchronized void clear(){
		wavePoints.clear();
		recordElements = null;
		invalidate();
	}
	
}
