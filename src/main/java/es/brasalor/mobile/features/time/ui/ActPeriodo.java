package es.brasalor.mobile.features.time.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.location.LocationTrackerManager;
import app.period.MovementPeriodAdapter;
import app.prefs.AppSettings;
import app.timesheet.PeriodMovement;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.LocaleUtils;
import es.brasalor.mobile.R;

/**
 * Work period of the day (time clock): clock in, pause, resume and clock out. The period in
 * course is the one whose fiscal year, channel and number AppSettings holds (as the main screen's
 * period bar reads it); each action is stored as a movement of kind 1 start, 2 pause, 3 resume,
 * 0 stop. The menu leads to the movements of every period (ActPeriodoMovimientos).
 */
public class ActPeriodo extends AppCompatActivity {

	private AppSettings settings;
	private Period session;
	private MovementPeriodAdapter adapter;
	private Chronometer elapsedTimer;
	private TextView stateLabel, startLabel;
	private Button startButton, pauseButton, resumeButton, stopButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtils.applyLocale(this);
		setContentView(R.layout.activity_periodo);
		settings = AppSettings.getInstance(this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.titulo_periodo);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		elapsedTimer = findViewById(R.id.cnPeriodo);
		stateLabel = findViewById(R.id.tvPeriodoEstado);
		startLabel = findViewById(R.id.tvPeriodoInicio);
		startButton = findViewById(R.id.btnPeriodoIniciar);
		pauseButton = findViewById(R.id.btnPeriodoPausar);
		resumeButton = findViewById(R.id.btnPeriodoReanudar);
		stopButton = findViewById(R.id.btnPeriodoDetener);
		RecyclerView list = findViewById(R.id.lstPeriodoMovimientos);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new MovementPeriodAdapter(this, new ArrayList<PeriodMovement>());
		list.setAdapter(adapter);

		startButton.setOnClickListener(v -> startPeriod());
		pauseButton.setOnClickListener(v -> addMovement(2, 2));
		resumeButton.setOnClickListener(v -> addMovement(3, 1));
		stopButton.setOnClickListener(v -> addMovement(0, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_periodo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.opc_periodo_movimientos) {
			startActivity(new Intent(this, ActPeriodoMovimientos.class));
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Reads the period in course and its movements, and shows them. */
	private void refresh() {
		List<PeriodMovement> events = new ArrayList<>();
		long workedMillis = 0;
		DatabaseFacade db = DatabaseFacade.getInstance(this);
		db.open();
		session = settings.getPeriodNumber() == 0 ? null
				: db.findPeriod(settings.getPeriodFiscalYear(), settings.getPeriodChannel(), settings.getPeriodNumber());
		if (session != null) {
			events = db.listPeriodMovements(session.getFiscalYear(), session.getChannel(), session.getNumber());
			workedMillis = session.computeWorkedMillis(db);
		}
		db.close();
		adapter.setItems(events);

		boolean active = session != null && session.isActive();
		startButton.setVisibility(active ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(active && session.isRunning() ? View.VISIBLE : View.GONE);
		resumeButton.setVisibility(active && session.isPaused() ? View.VISIBLE : View.GONE);
		stopButton.setVisibility(active ? View.VISIBLE : View.GONE);
		startLabel.setVisibility(active ? View.VISIBLE : View.GONE);
		elapsedTimer.setBase(SystemClock.elapsedRealtime() - workedMillis);
		if (!active) {
			elapsedTimer.stop();
			stateLabel.setText(R.string.info_periodo_estado_sin_iniciar);
			return;
		}
		startLabel.setText(String.format(getString(R.string.format_info_periodo_ruta), getString(R.string.label_ruta),
				DateUtils.formatShortDate(this, session.getStartTime(), false)));
		if (session.isRunning()) {
			elapsedTimer.start();
			stateLabel.setText(R.string.info_periodo_estado_iniciado);
		} else {
			elapsedTimer.stop();
			stateLabel.setText(R.string.info_periodo_estado_pausado);
		}
	}

	/** Clocks in: a new period in state 1 with its start movement, kept in the settings as the one in course. */
	private void startPeriod() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		// Number (type) 0 asks the database for the next free number of this fiscal year and channel.
		Period newSession = new Period(settings.getDefaultFiscalYear(), settings.getDeviceChannel(), 0, 0,
				settings.getRepresentative1(), settings.getWorker1(), now.getTimeInMillis(), now.getTimeInMillis(), 0, 1,
				0, 0, 0, 0, null);
		DatabaseFacade db = DatabaseFacade.getInstance(this);
		db.open();
		int number = db.insertPeriod(newSession);
		db.insertPeriodMovement(new PeriodMovement(newSession.getFiscalYear(), newSession.getChannel(), number, 0,
				now.getTimeInMillis(), 1, null, 0, 0));
		queueForSync(db, newSession.getFiscalYear(), newSession.getChannel(), number, now);
		db.close();
		settings.setPeriodFiscalYear(newSession.getFiscalYear());
		settings.setPeriodChannel(newSession.getChannel());
		settings.setPeriodNumber(number);
		settings.save();
		trackLocation(1);
		refresh();
	}

	/**
	 * Stores a movement of the given kind on the period in course and sets its new state. A stop
	 * (state 0) closes the period with its end time and frees the settings for the next one.
	 */
	private void addMovement(int kind, int newState) {
		if (session == null) return;
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		session.setState(newState);
		if (newState == 0) session.setEndMillis(now.getTimeInMillis());
		DatabaseFacade db = DatabaseFacade.getInstance(this);
		db.open();
		db.insertPeriodMovement(new PeriodMovement(session.getFiscalYear(), session.getChannel(), session.getNumber(), 0,
				now.getTimeInMillis(), kind, null, 0, 0));
		db.updatePeriod(session);
		queueForSync(db, session.getFiscalYear(), session.getChannel(), session.getNumber(), now);
		db.close();
		if (newState == 0) {
			settings.setPeriodNumber(0);
			settings.save();
		}
		trackLocation(newState);
		refresh();
	}

	/**
	 * In routes mode the location tracker follows the period (LocationTrackerManager starts it only
	 * while one is active, its service keeps fixes only while it runs): a period that starts running
	 * starts it, with automatic location on, as the login does; a closed one stops it.
	 */
	private void trackLocation(int newState) {
		if (newState == 1 && settings.isAutoLocation()) LocationTrackerManager.startLocationTracking(this);
		else if (newState == 0 && settings.isRoutesMode()) LocationTrackerManager.stopLocationTracking(this);
	}

	/** Queues the period, with its movements, for the next sync (MOVIMIENTOS), as the other records are. */
	private static void queueForSync(DatabaseFacade db, int year, int channel, int number, Calendar now) {
		db.insertNotes(now, "PERIODOS", now, "G", String.valueOf(year), String.valueOf(channel), String.valueOf(number));
	}
}
