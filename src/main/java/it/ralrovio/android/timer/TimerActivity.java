package it.ralrovio.android.timer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.ralrovio.android.R;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.ArrayList;

/**
 * Runs the sections given by a timer launcher through TimerService, one at a time, and shows what
 * the service reports. Opened from the service's notification (no extras) it binds to the running
 * service and shows its state. The service's section index is the last section started (-1 for
 * none): while the service is not running, the section waiting for Start is the one after it.
 */
public class TimerActivity extends AppCompatActivity {

	public static final String SECTIONS_KEY = "SECTIONS_KEY";

	public static final String AUTOSTART_WAIT_TIME_KEY = "AUTOSTART_WAIT_TIME_KEY";

	public static final String IMMINENT_END_NOTICE_TIME_KEY = "IMMINENT_END_NOTICE_TIME_KEY";

	private ArrayList<TimerSection> sections;

	/**
	 * Seconds after a section's end before the next one starts by itself; null waits for Start.
	 */
	private Integer autostartWaitTime;

	/**
	 * True when this screen has just started the service with a new section list.
	 */
	private boolean newRun = false;

	private TimerService timerService;

	private boolean bound = false;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private ViewGroup sectionsLayout;
	private TextView sectionNameTextView;
	private ProgressBar progressBar;
	private TextView elapsedTextView;
	private TextView leftTextView;
	private TextView nextAgitationTextView;
	private TextView statusTextView;
	private Button startButton;
	private Button pauseButton;
	private Button resumeButton;

	private final Runnable autostartRunnable = new Runnable() {
		@Override
		public void run() {
			startSection();
		}
	};

	/**
	 * The service sends from its timer thread; every result is handed to the main thread here.
	 */
	private final ResultReceiver resultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showResult(resultCode, resultData);
				}
			});
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			timerService = ((TimerService.LocalBinder) binder).getService();
			timerService.setResultReceiver(resultReceiver);
			if (newRun) {
				// forget whatever an earlier run left in the service
				timerService.stopTimer();
				timerService.resumeTimer();
				timerService.setActualSectionIndex(-1);
				newRun = false;
			}
			if (sections == null)
				sections = timerService.getSections();
			showSections();
			if (timerService.isRunning())
				showSection(timerService.getActualSectionIndex());
			else if (timerService.getActualSectionIndex() + 1 < sections.size())
				showSection(timerService.getActualSectionIndex() + 1);
			else {
				// the last section ended while the screen was closed
				endRun();
				return;
			}
			updateButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			timerService = null;
			updateButtons();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.trackScreen(this, "Timer");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.Timer_title);

		sectionsLayout = findViewById(R.id.timer_sections_layout);
		sectionNameTextView = findViewById(R.id.timer_section_name_textview);
		progressBar = findViewById(R.id.timer_progressbar);
		elapsedTextView = findViewById(R.id.timer_elapsed_textview);
		leftTextView = findViewById(R.id.timer_left_textview);
		nextAgitationTextView = findViewById(R.id.timer_next_agitation_textview);
		statusTextView = findViewById(R.id.timer_status_textview);
		startButton = findViewById(R.id.timer_start_button);
		pauseButton = findViewById(R.id.timer_pause_button);
		resumeButton = findViewById(R.id.timer_resume_button);
		Button stopButton = findViewById(R.id.timer_stop_button);

		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(TimerActivity.this, "ui_action", "button_press", "timer_start", null);
				startSection();
			}
		});
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(TimerActivity.this, "ui_action", "button_press", "timer_pause", null);
				timerService.pauseTimer();
				updateButtons();
			}
		});
		resumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(TimerActivity.this, "ui_action", "button_press", "timer_resume", null);
				timerService.resumeTimer();
				updateButtons();
			}
		});
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(TimerActivity.this, "ui_action", "button_press", "timer_stop", null);
				stopRun();
				finish();
			}
		});
		updateButtons();

		// Without the extra (notification, or a launcher's unchecked box) the sections wait for Start.
		if (getIntent().hasExtra(AUTOSTART_WAIT_TIME_KEY))
			autostartWaitTime = getIntent().getIntExtra(AUTOSTART_WAIT_TIME_KEY, 0);
		sections = (ArrayList<TimerSection>) getIntent().getSerializableExtra(SECTIONS_KEY);
		// A recreated screen finds the run already in the service and does not start it again.
		if (sections != null && savedInstanceState == null) {
			Intent startIntent = new Intent(this, TimerService.class);
			startIntent.putExtra(TimerService.TIMER_SECTIONS_KEY, sections);
			if (getIntent().hasExtra(IMMINENT_END_NOTICE_TIME_KEY))
				startIntent.putExtra(TimerService.IMMINENT_END_NOTICE_TIME_KEY, getIntent().getIntExtra(IMMINENT_END_NOTICE_TIME_KEY, 0));
			startService(startIntent);
			newRun = true;
		}
		// No BIND_AUTO_CREATE: the screen only connects to a service that was started.
		bound = bindService(new Intent(this, TimerService.class), connection, 0);
	}

	@Override
	public void onDestroy() {
		// The run goes on in the service; reopened from the notification the screen picks it up.
		handler.removeCallbacks(autostartRunnable);
		unbind();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showResult(int resultCode, Bundle resultData) {
		// The service keeps the receiver after the screen is gone; the run then waits for Start.
		if (timerService == null)
			return;
		switch (resultCode) {
		case TimerService.TIMER_MAX_TIME_CODE:
			progressBar.setMax(resultData.getInt(TimerService.TIMER_MAX_TIME));
			showTimes(new Time(0), (Time) resultData.getSerializable(TimerService.TIMER_NEXT_STEP), (Time) resultData.getSerializable(TimerService.TIMER_END));
			updateButtons();
			break;
		case TimerService.TIMER_PROGRESS_CODE:
			showTimes((Time) resultData.getSerializable(TimerService.TIMER_PROGRESS), (Time) resultData.getSerializable(TimerService.TIMER_NEXT_STEP), (Time) resultData.getSerializable(TimerService.TIMER_END));
			break;
		case TimerService.TIMER_END_CODE:
			sectionEnded();
			break;
		}
	}

	/**
	 * Starts the section after the last one started.
	 */
	private void startSection() {
		handler.removeCallbacks(autostartRunnable);
		int index = timerService.getActualSectionIndex() + 1;
		timerService.setActualSectionIndex(index);
		timerService.next();
		showSection(index);
		updateButtons();
	}

	private void sectionEnded() {
		int index = timerService.getActualSectionIndex() + 1;
		if (index >= sections.size()) {
			endRun();
			return;
		}
		showSection(index);
		updateButtons();
		if (autostartWaitTime != null)
			handler.postDelayed(autostartRunnable, autostartWaitTime * 1000L);
	}

	private void endRun() {
		stopRun();
		sectionNameTextView.setText("");
		nextAgitationTextView.setText("");
		statusTextView.setText(R.string.Timer_run_over);
		for (int i = 0; i < sectionsLayout.getChildCount(); i++)
			((TextView) sectionsLayout.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
		updateButtons();
	}

	/**
	 * Stops the timer and the service; the screen then drives nothing.
	 */
	private void stopRun() {
		handler.removeCallbacks(autostartRunnable);
		if (timerService != null)
			timerService.stopTimer();
		unbind();
		stopService(new Intent(this, TimerService.class));
	}

	private void unbind() {
		if (bound)
			unbindService(connection);
		bound = false;
		timerService = null;
	}

	private void updateButtons() {
		boolean running = timerService != null && timerService.isRunning();
		boolean paused = running && timerService.isPaused();
		startButton.setEnabled(timerService != null && !running);
		pauseButton.setEnabled(running && !paused);
		resumeButton.setEnabled(paused);
	}

	private void showSections() {
		sectionsLayout.removeAllViews();
		for (TimerSection section : sections) {
			TextView sectionTextView = new TextView(this);
			sectionTextView.setText(section.getDescription() + " " + formatTime(new Time(section.getMinutes(), section.getSeconds(), 0)));
			sectionsLayout.addView(sectionTextView);
		}
	}

	/**
	 * Shows the section at index as current, with nothing run yet.
	 */
	private void showSection(int index) {
		TimerSection section = sections.get(index);
		sectionNameTextView.setText(section.getDescription());
		for (int i = 0; i < sectionsLayout.getChildCount(); i++)
			((TextView) sectionsLayout.getChildAt(i)).setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
		progressBar.setMax(section.getTotalSeconds());
		showTimes(new Time(0), null, new Time(section.getMinutes(), section.getSeconds(), 0));
	}

	private void showTimes(Time progress, Time nextStep, Time end) {
		Time left = end.subtract(progress);
		// the last tick can pass the end by a fraction of a second
		if (left.toMillis() < 0)
			left = new Time(0);
		progressBar.setProgress((int) (progress.toMillis() / 1000));
		elapsedTextView.setText(getString(R.string.Timer_elapsed, formatTime(progress)));
		leftTextView.setText(getString(R.string.Timer_left, formatTime(left)));
		// a step at the end is the end itself, not an agitation
		if (nextStep != null && nextStep.toMillis() < end.toMillis())
			nextAgitationTextView.setText(getString(R.string.Timer_next_agitation, formatTime(nextStep)));
		else
			nextAgitationTextView.setText("");
	}

	private String formatTime(Time time) {
		return UIUtils.formatTime(time.getMinutes()) + ":" + UIUtils.formatTime(time.getSeconds());
	}
}
