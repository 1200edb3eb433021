/*
 * Runs a development timer as a bound, foreground Android service that times one section at a time
 * from a list received in the start intent. A client binds through LocalBinder, sets a
 * ResultReceiver and a section index, then calls next(). A Timer task ticks every 500 ms and adds
 * up unpaused wall-clock time. It reports the maximum once and progress on every tick through the
 * receiver, and keeps the foreground notification current. It beeps at each agitation step and
 * before the end, and it vibrates, beeps and reports TIMER_END_CODE when the last step has passed.
 */
package it.ralrovio.android.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import it.ralrovio.android.R;
import it.ralrovio.android.RalroVioApplication;
import it.ralrovio.android.ui.UIUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

	/**
	 * Bundle keys and result codes for the client: TIMER_MAX_TIME_CODE carries TIMER_MAX_TIME,
	 * TIMER_END and TIMER_NEXT_STEP once per section, TIMER_PROGRESS_CODE carries TIMER_PROGRESS,
	 * TIMER_END and TIMER_NEXT_STEP on every unpaused tick, and TIMER_END_CODE is sent without a
	 * bundle.
	 */
	public static final String TIMER_MAX_TIME = "TIMER_MAX_TIME";
	
	public static final String TIMER_END = "TIMER_END";
	
	public static final String TIMER_SECTION = "TIMER_SECTION";
	
	public static final String TIMER_NEXT_STEP = "TIMER_NEXT_STEP";
	
	public static final String TIMER_PROGRESS = "TIMER_PROGRESS";
	
	public static final int TIMER_MAX_TIME_CODE = 100;
	
	public static final int TIMER_PROGRESS_CODE = 101;
	
	public static final int TIMER_END_CODE = 102;
	
	/**
	 * Intent extras read by onStartCommand: the serializable section list and the optional warning
	 * time before the end, in seconds.
	 */
	public static final String TIMER_SECTIONS_KEY = "TIMER_SECTIONS_KEY";
	
	public static final String TIMER_SECTION_INDEX_KEY = "TIMER_SECTION_INDEX_KEY";
	
	public static final String IMMINENT_END_NOTICE_TIME_KEY = "IMMINENT_END_NOTICE_TIME_KEY";
	
	public static final String TIMER_RESULT_RECEIVER = "TIMER_RESULT_RECEIVER";
	
	/**
	 * The same ID is used for startForeground and for every later notify, so progress updates
	 * replace the foreground notification instead of adding new ones.
	 */
	private static final int NOTIFICATION_ID = 5;
	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    private ArrayList<TimerSection> sections;
    
    /**
     * -1 means no section is chosen, and createNotification then shows the generic title; before
     * next() runs it must be a valid index into sections, because every tick reads that section.
     */
    private int actualSectionIndex = -1;
    
	/**
	 * Read by the timer thread on each tick; while it is true, elapsed time is not added.
	 */
	private boolean paused = false;
    
    private NotificationManager notificationManager;

	private Timer timer;
	
	private TimerTask task;
	
	private boolean running = false;

	private ResultReceiver resultReceiver;
	
	/**
	 * Seconds before the section end at which to beep, and null turns the warning off; it keeps
	 * its previous value when a start intent leaves the extra out.
	 */
	private Integer imminentEndNoticeSeconds;
	
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		TimerService getService() {
            // Return this instance of TimerService so clients can call public methods
            return TimerService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Times the section at actualSectionIndex from zero and replaces any running task and timer;
	 * the receiver and the index must be set first, because the first tick runs at once and uses
	 * both.
	 */
	public void next() {
			if(task != null)
				task.cancel();
			if(timer != null)
				timer.cancel();
			running = true;
			// A new task on each call, so end time, step and running time start over for every
			// section.
			task = new TimerTask() {
				// Stays null until the first run, which makes that run do the one-time setup
				// below.
				private Time end = null;
				private long nextStepMillis;
				
				private long imminentEndNotificationTime = -1;
				
				private long previousExecutionTime = 0;
				
				// Elapsed unpaused time, built from wall-clock differences between ticks rather
				// than from a tick count, so a late tick still adds its real duration.
				private long runningTimeMillis = 0;
				
				@Override
				public void run() {
					long actualExecutionTime = System.currentTimeMillis();
					final TimerSection section = getSections().get(actualSectionIndex);
					if(end == null) {
						// inizializzazioni
						previousExecutionTime = actualExecutionTime;
						end = getEndTime(section);
						// Running time in ms at which to warn: a 120 s section with a 10 s notice
						// gives 120000 - 10000 = 110000.
						if(imminentEndNoticeSeconds != null)
							// notifica di fine imminente  
							imminentEndNotificationTime = (section.getTotalSeconds() * 1000) - (imminentEndNoticeSeconds * 1000);
						else
							imminentEndNotificationTime = -1;
						nextStepMillis = getFirstStep(section);
						// Sent once per section so the client can size its progress display.
						setMax(section.getTotalSeconds(),new Time(nextStepMillis),end);
					}
					// While paused, only previousExecutionTime moves forward below, so the paused
					// span never enters runningTimeMillis.
					if(!paused) {
						runningTimeMillis += actualExecutionTime - previousExecutionTime;
						setProgress(new Time(runningTimeMillis),new Time(nextStepMillis),end);
						// notifica di fine imminente
						if(imminentEndNotificationTime > -1 && imminentEndNotificationTime <= runningTimeMillis) {
							playAlertTone(TimerService.this, R.raw.beep_imminent_end);
							// Set to -1 so the warning sounds only once.
							imminentEndNotificationTime = -1;
						}
						// Once the step time has passed, getNextStep decides what follows: an
						// unchanged value means the last step is done. For example, a 70 s section
						// in mode K steps at 30000, 60000 and 70000; from 70000 the next value is
						// still 70000, so the section ends.
						if(nextStepMillis <= runningTimeMillis) {
							// ho superato lo step
							long futureNextStepMillis = getNextStep(section, nextStepMillis);
							if(futureNextStepMillis == nextStepMillis) {
								// il futuro step è uguale all'attuale, ho superato l'ultimo step
								stopTimer();
								// stopTimer just above cancelled this task, so this is the last
								// report for the section.
								resultReceiver.send(TIMER_END_CODE, null);
								// vibra e suona la vibrazione
								Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
								// VibrationEffect exists from API 26; older devices use the plain
								// duration overload.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							        v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
								} else {
								    v.vibrate(1000);
								}
								playAlertTone(TimerService.this, R.raw.beep_end);
							} else {
								nextStepMillis = futureNextStepMillis;
								playAlertTone(TimerService.this, R.raw.beep_agitation);
							}
						}
					}
					// Updated even while paused, so that resuming counts only the time after the
					// pause.
					previousExecutionTime = actualExecutionTime;
				}
			};

	        // The task first runs with no delay and then every 500 ms, on a daemon Timer thread.
	        int execInterval = 500;
	        int millisDelay = 0;

			timer = new Timer(true);
			timer.scheduleAtFixedRate(task, millisDelay, execInterval);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without the section list there is nothing to time, so the service stops itself.
		if(intent != null && intent.getExtras() != null && intent.getExtras().getSerializable(TIMER_SECTIONS_KEY) != null) {
			sections = (ArrayList<TimerSection>) intent.getExtras().getSerializable(TIMER_SECTIONS_KEY);
			if(intent.hasExtra(IMMINENT_END_NOTICE_TIME_KEY))
				imminentEndNoticeSeconds = intent.getExtras().getInt(IMMINENT_END_NOTICE_TIME_KEY);
			// Puts the service in the foreground with the generic notification before any section
			// runs.
			startForeground(NOTIFICATION_ID, createNotification(null,null,null));
		} else
			this.stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds the ongoing notification, which opens TimerActivity when tapped. With a valid section
	 * it uses the section description as the title, and when progress and end are given it appends
	 * the remaining time (end minus progress) as minutes:seconds. Otherwise it shows "Timer" and
	 * the running text.
	 */
	private Notification createNotification (Time progress, Time nextStep, Time end) {
		Intent notificationIntent = new Intent(this, TimerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		String contentText = getString(R.string.Timer_is_running);
		TimerSection actualSection = null;
		// Checks the bounds as well as -1, so an out-of-range index falls back to the generic
		// title.
		if(actualSectionIndex != -1 && getSections().size() > actualSectionIndex)
			actualSection = getSections().get(actualSectionIndex);
		String contentTitle = "Timer";
		if(actualSection != null) {
			contentTitle = actualSection.getDescription();
			if(progress != null && end != null) {
				String remainingTimeString = UIUtils.formatTime(end.subtract(progress).getMinutes()) + ":" + UIUtils.formatTime(end.subtract(progress).getSeconds());
				contentText += " "+remainingTimeString;
			}
		}
		return new NotificationCompat.Builder(this, RalroVioApplication.TIMER_NOTIFICATION_CHANNEL_ID)
    	.setDefaults(Notification.DEFAULT_LIGHTS)
    	.setSmallIcon(R.drawable.ic_launcher_inverted)
    	.setContentTitle(contentTitle)
    	.setContentText(contentText)    	
    	.setVibrate(new long[] { 0 }) //don't want to vibrate on subsequent notications
    	.setWhen(0)
    	.setContentIntent(pendingIntent).build();
	}
	
	private Time getEndTime(TimerSection section) {
		return new Time(section.getMinutes(), section.getSeconds(), 0);
	}
	
	/**
	 * Returns the first agitation time in ms for the step mode, capped at the section length: 30 s
	 * for K, 60 s for I, initial plus repeat seconds for U, and only the end for any other mode.
	 * For example, a 20 s section in mode K gives min(30000, 20000) = 20000.
	 */
	private long getFirstStep(TimerSection section) {
		int totalMillis = (section.getMinutes() * 60 + section.getSeconds()) * 1000;
		if (section.getStepMode().equals("K"))
			return Math.min((30 * 1000), totalMillis);
		else if (section.getStepMode().equals("I"))
			return Math.min((60 * 1000), totalMillis);
		else if (section.getStepMode().equals("U")) {
			// :todo: bisognerebbe valutare se l'agitazione iniziale deve essere sommata o meno al ritardo
			return Math.min(( (section.getAgitationParameters().getInitial() * 1000) + (section.getAgitationParameters().getRepeat() * 1000)), totalMillis);
		}
		return totalMillis;
	}

	private long getNextStep(TimerSection section, long actualStep) {
		int totalMillis = (section.getMinutes() * 60 + section.getSeconds()) * 1000;
		if (section.getStepMode().equals("C"))
			return actualStep;
		else if (section.getStepMode().equals("S")) // start di solo agitazione iniziale 
			return actualStep;
		else if (section.getStepMode().equals("K"))
			return Math.min(actualStep + (30 * 1000), totalMillis);
		else if (section.getStepMode().equals("I"))
			return Math.min(actualStep + (60 * 1000), totalMillis);
		else if (section.getStepMode().equals("U"))
			return Math.min(actualStep + (section.getAgitationParameters().getRepeat() * 1000), totalMillis);
		return -1;
	}
	
	/**
	 * Sends the section length in seconds together with the end and first step times.
	 */
	private void setMax(int secondsMax, Time nextStep, Time end) {
		Bundle bundle = new Bundle();
		bundle.putInt(TIMER_MAX_TIME, secondsMax);
		bundle.putSerializable(TIMER_END, end);
		bundle.putSerializable(TIMER_NEXT_STEP, nextStep);
		resultReceiver.send(TIMER_MAX_TIME_CODE, bundle);
	}

	/**
	 * Called on every unpaused tick; it also reposts the notification so the remaining time shown
	 * stays current.
	 */
	private void setProgress(Time progress, Time nextStep, Time end) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(TIMER_PROGRESS, progress);
		bundle.putSerializable(TIMER_END, end);
		bundle.putSerializable(TIMER_NEXT_STEP, nextStep);
		resultReceiver.send(TIMER_PROGRESS_CODE, bundle);
		notificationManager.notify(NOTIFICATION_ID, createNotification(progress, nextStep, end));
	}

	/**
	 * Only sets the flag; the task keeps ticking and sees the flag on its next run.
	 */
	public void pauseTimer() {
		paused = true;
	}

	public void resumeTimer() {
		paused = false;
	}
	
	/**
	 * Cancels the task and the timer, purges the timer, clears running and drops the timer, so
	 * next() can start again afterwards.
	 */
	public void stopTimer() {
		if(task != null)
			task.cancel();
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
		running = false;
		timer = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
		notificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
	}
	
	/**
	 * Plays a raw resource as a ringtone through an android.resource URI built from the package
	 * name and the resource id, and does nothing when no ringtone can be created.
	 */
	public void playAlertTone(Context context, int toneResId){		
		Uri uri = Uri.parse("android.resource://" 
				+ this.getPackageName() + "/" + toneResId);

		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

		if (ringtone != null) {
			ringtone.play();
		}
	}	
	
	public ResultReceiver getResultReceiver() {
		return resultReceiver;
	}

	public void setResultReceiver(ResultReceiver resultReceiver) {
		this.resultReceiver = resultReceiver;
	}

	public ArrayList<TimerSection> getSections() {
		return sections;
	}
	
	public boolean isRunning() {
		return running;
	}

	public int getActualSectionIndex() {
		return actualSectionIndex;
	}

	public void setActualSectionIndex(int actualSectionIndex) {
		this.actualSectionIndex = actualSectionIndex;
	}
	
	/**
	 * next() then reads the section at the new index, so the index must stay below the number of
	 * sections.
	 */
	public void incrementActualSectionIndex() {
		this.actualSectionIndex++;
	}

	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Sums all non-null sections in seconds, and needs the list that onStartCommand sets; for
	 * example, 1:30 and 0:45 give 90 + 45 = 135.
	 */
	public int getTotalSeconds() {
		int totalTime = 0;
		for(TimerSection section : sections) {
			if(section != null)
				totalTime += section.getMinutes() * 60 + section.getSeconds();
		}
		return totalTime;
	}
	
}
