/*
 * Shows the schedule screen: month, year and RUC-last-digit spinners in the action bar above a
 * ScheduleListFragment, plus panels shown when the chosen year has no schedules. onCreate wires
 * each spinner so a selection pushes the month, digit or year into the fragment and then refreshes
 * it. checkIfCurrentYearSchedules uses NC.wpDB.countYearSchedules to decide whether the list or a
 * missing-year panel is visible. A year's schedules can be created locally, or exported to and
 * imported from a comma-separated file named after the year under /Cronogramas in Dropbox. Each of
 * these runs in an AsyncTask behind a progress dialog, and Dropbox work goes through
 * processDropboxRequest, which links an account first when needed and resumes from
 * onActivityResult.
 */
package org.jalbevo.android.ui.schedules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.util.ArrayList;
import java.util.List;

import org.jalbevo.android.Config;
import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.schedules.models.Schedule;
import org.jalbevo.android.ui.WPActionBarActivity;
import org.jalbevo.android.util.AlertUtil;
import org.jalbevo.android.util.StringUtils;

/**
 * Controls differ by NC.isAdminUser(): admins get the month spinner and the year-creation panel,
 * other users get the RUC-digit spinner and the not-found panel.
 */
public class ScheduleActivity extends WPActionBarActivity {

	// Codigos de peticion para las operaciones con Dropbox.
	private static final int DROPBOX_UPLOAD_CODE = 345;
	/**
	 * These codes are passed to startLink, so onActivityResult knows which transfer to resume once
	 * the account is linked.
	 */
	private static final int DROPBOX_DOWNLOAD_CODE = 567;

	// Fragmento con el listado de cronogramas.
	private ScheduleListFragment schedulesFragment = null;

	// Lista para crear el spinner para elegir el Mes de los cronogramas
	private String[] monthsList = null;

	// LinearLayout que muestra el mensaje de "Aun no se ha creado el Año de Cronogramas"
	private LinearLayout schedulesYearNotFoundContainer = null;
	/**
	 * Inflated from schedule_selectors_layout and set as the action bar's custom view; the three
	 * spinners are looked up inside it, not in the activity layout.
	 */
	private RelativeLayout schedulesLayout = null;

	// Los tres selectores de la pantalla.
	private Spinner monthSelector = null;
	/**
	 * Hidden by checkIfCurrentYearSchedules whenever the selected year has no schedules.
	 */
	private Spinner yearSelector = null;

	// Selector del último dígito del RUC, para usuarios que no son administradores.
	private Spinner userRucLastDigitSelector = null;

	// LinearLayout que muestra los cronogramas(cuando hay algún cronograma).
	private LinearLayout schedulesFragmentContainer = null;

	// Contenedor para crear el Año de Cronogramas(cuando no se encuentra ninguno).
	private LinearLayout schedulesYearCreationContainer = null;

	// Boton para crear el Año de Cronogramas(cuando no se encuentra ninguno).
	private Button schedulesCreationButton = null;
	/**
	 * Starts the Dropbox import for currentYear through processDropboxRequest.
	 */
	private Button schedulesImportButton = null;

	// Variables de cache.
	private int currentYear = 0;
	/**
	 * Stays -1 until a non-admin RUC list supplies a first digit; it is handed to the fragment on
	 * every successful year check, so admins and users without a list keep -1.
	 */
	private int currentUserRucLastDigit = -1;

	/**
	 * The linked account is re-read on every processDropboxRequest call, used by the transfer
	 * tasks and cleared when linking is cancelled.
	 */
	private DbxAccountManager dbxAccountManager = null;
	private DbxAccount dbxAccount = null;

	/**
	 * Points at whichever of the refresh or upload items stays visible after onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;

	private OnBackStackChangedListener onBackStackChangedListener = new OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// Once the back stack is empty, the drawer indicator is turned back on.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				mMenuDrawer.setDrawerIndicatorEnabled(true);
			}
		}
	};

	/**
	 * Lets the anonymous listeners and AsyncTasks reach this activity, since inside them this
	 * means the inner object.
	 */
	private Activity getActivity() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This manager serves every later link, upload and download.
		dbxAccountManager = DbxAccountManager.getInstance(getApplicationContext(),
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		// Called before any findViewById on the activity, which needs the content layout in place.
		createMenuDrawer(R.layout.activity_schedules_layout);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		// Los valores de los 12 meses del año.
		monthsList = getResources().getStringArray(R.array.months_list);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Parametro 1: id del layout, parametro 2: el segundo parametro es el parent
		schedulesLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_selectors_layout, null);

		// Año actual por defecto.
		currentYear = Config.schedulesCurrentYear();

		// Parte del layout del Año no existe.
		schedulesYearNotFoundContainer = (LinearLayout) findViewById(R.id.schedulesYearNotFoundContainer);

		// Boton Importar cronogramas desde Dropbox.
		schedulesImportButton = (Button) findViewById(R.id.schedulesImportButton);
		schedulesImportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 				processDropboxRequest(DROPBOX_DOWNLOAD_CODE);
			}
		});

		// Seleccionador de mes.
		monthSelector = (Spinner) schedulesLayout.findViewById(R.id.menuScheduleMonth);
		// Only admins get a month spinner; the selected position is the month handed to the
		// fragment, e.g. the third entry of monthsList gives 2.
		if (NC.isAdminUser()) {
			ArrayAdapter<String> monthSelectorAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, monthsList);
			monthSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			monthSelector.setAdapter(monthSelectorAdapter);

			monthSelector.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View view, int selectedMonth, long id) {
					if (schedulesFragment != null) {
						schedulesFragment.setScheduleMonth(selectedMonth);
						schedulesFragment.bindListAdapterAndRefreshList();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
					// Do nothing.
				}
			});
		}
		else {
			monthSelector.setVisibility(View.GONE);
		}

		// Seleccionador del último dígito del RUC, oculto para el administrador.
		userRucLastDigitSelector = (Spinner) schedulesLayout.findViewById(R.id.menuScheduleUserRucLastDigit);
		if (NC.isAdminUser()) {
			userRucLastDigitSelector.setVisibility(View.GONE);
		}
		else {
			userRucLastDigitSelector.setVisibility(View.VISIBLE);

			// Each RUC in the list is reduced with StringUtils.right(..., 1) and written back into
			// the same array, and the first entry, parsed as an int, becomes the initial digit.
			String[] rucLastDigitsList = NC.getCurrentScheduleUserRucList();
			if (rucLastDigitsList != null) {
				for (int i = 0; i < rucLastDigitsList.length; i++) {
					rucLastDigitsList[i] = StringUtils.right(rucLastDigitsList[i], 1);
				}
				currentUserRucLastDigit = Integer.valueOf(rucLastDigitsList[0]);
			}
			else {
				// Without a list the spinner gets no items and the digit stays -1.
				rucLastDigitsList = new String[0];
			}

			ArrayAdapter<String> userRucDigitSelectorAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, rucLastDigitsList);
			userRucDigitSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			userRucLastDigitSelector.setAdapter(userRucDigitSelectorAdapter);

			userRucLastDigitSelector.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
					if (schedulesFragment != null) {
						// The selected item is a string, so it is parsed back to an int before
						// reaching the fragment.
						currentUserRucLastDigit = Integer.valueOf((String) userRucLastDigitSelector.getSelectedItem());
						schedulesFragment.setScheduleUserRucLastDigit(currentUserRucLastDigit);
						schedulesFragment.bindListAdapterAndRefreshList();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
					// Nothing to do.
				}
			});
		}

		// Seleccionador de Año.
		int startYear = Config.schedulesStartYear(this);
		int endYear = currentYear;
		int currentMonth = Config.schedulesCurrentMonth();
		// A partir del mes 6 se incluye también el año siguiente.
		if (currentMonth >= 6) {
			endYear++;
		}

		List<String> yearsList = new ArrayList<String>();
		for (int year = endYear; year >= startYear; year--) {
			yearsList.add(String.valueOf(year));
		}

		yearSelector = (Spinner) schedulesLayout.findViewById(R.id.menuScheduleYear);
		ArrayAdapter<String> yearSelectorAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, yearsList.toArray(new String[0]));
		yearSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Default year.
		int startYearPosition = yearsList.indexOf(String.valueOf(currentYear));

		// Cargamos la lista de años en el spinner.
		yearSelector.setAdapter(yearSelectorAdapter);
		yearSelector.setSelection(startYearPosition);

		yearSelector.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// The list is refreshed only when the year has schedules; otherwise the check has
				// already switched to the missing-year panels.
				currentYear = Integer.valueOf(yearSelector.getSelectedItem().toString());

				// Cargamos los cronogramas.
				if (checkIfCurrentYearSchedules(currentYear)) {
					schedulesFragment.bindListAdapterAndRefreshList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// Do nothing.
			}
		});

		// Mensaje del titulo.
		setTitle(R.string.title_activity_schedules);

		// El contenido del titulo.
		actionBar.setCustomView(schedulesLayout);

		// Obtenemos el fragmento de listado de cronogramas.
		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(onBackStackChangedListener);
		// The fragment is declared in the layout and receives the month names before any refresh.
		schedulesFragment = (ScheduleListFragment) fm.findFragmentById(R.id.schedule_list_frag);
		schedulesFragment.setMonthsList(monthsList);

		schedulesFragmentContainer = (LinearLayout) findViewById(R.id.schedulesFragmentContainer);
		schedulesYearCreationContainer = (LinearLayout) findViewById(R.id.schedulesYearCreationContainer);

		// Boton Crear Año de Cronogramas.
		schedulesCreationButton = (Button) findViewById(R.id.schedulesCreationButton);
		// Asks for confirmation before creating the current year's schedules.
		schedulesCreationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ScheduleActivity.this);

				dialogBuilder.setTitle(getResources().getText(R.string.schedules_title))
				.setMessage(getString(R.string.schedule_creation_confirmation_message))
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						createYearSchedules();
					}
				})
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// No need to do nothing!
					}
				});

				// Create and show the AlertDialog.
				dialogBuilder.create().show();
			}
		});

		// Sets the initial panels and the fragment's year; it does not refresh the list itself.
		checkIfCurrentYearSchedules(currentYear);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both Dropbox codes return here after startLink. On RESULT_OK the same request is retried
		// and now finds a linked account; any other result drops the account reference.
		switch (requestCode) {
		case DROPBOX_UPLOAD_CODE:
		case DROPBOX_DOWNLOAD_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				processDropboxRequest(requestCode);
			} else {
				dbxAccount = null;
			}
		} break;

		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isProcessed = false;

		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.activity_schedule_menu, menu);

		// Admins keep refresh and lose upload; other users keep upload only when the current year
		// has schedules. When neither applies the method returns false, and Android then does not
		// display the menu.
		if (NC.isAdminUser()) {
			refreshMenuItem = menu.findItem(R.id.schedules_refresh);
			MenuItem schedulesUpload = menu.findItem(R.id.schedules_upload);
			schedulesUpload.setVisible(false);
			isProcessed = true;
		}
		else if (NC.wpDB.countYearSchedules(currentYear) > 0) {
			refreshMenuItem = menu.findItem(R.id.schedules_upload);
			MenuItem schedulesRefresh = menu.findItem(R.id.schedules_refresh);
			schedulesRefresh.setVisible(false);
			isProcessed = true;
		}

		return isProcessed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = false;

		// The refresh item starts the upload and the upload item starts the download, both for
		// currentYear.
		switch(item.getItemId()) {
		case R.id.schedules_refresh: {
			processDropboxRequest(DROPBOX_UPLOAD_CODE);
			isProcessed = true;
		} break;

		case R.id.schedules_upload: {
			processDropboxRequest(DROPBOX_DOWNLOAD_CODE);
			isProcessed = true;
		} break;

		default: {
			isProcessed = super.onOptionsItemSelected(item);
		}
		}

		return isProcessed;
	}

	/**
	 * With no linked account, startLink is launched with requestCode and the transfer waits for
	 * onActivityResult; with one, the code picks upload or download, and any other code does
	 * nothing.
	 */
	private void processDropboxRequest(int requestCode) {
		dbxAccount = dbxAccountManager.getLinkedAccount();
		if (dbxAccount == null) {
			dbxAccountManager.startLink(getActivity(), requestCode);
		} else {
			if (requestCode == DROPBOX_UPLOAD_CODE) {
				uploadYearSchedulesFile(currentYear);
			} else if (requestCode == DROPBOX_DOWNLOAD_CODE) {
				downloadAndImportYearSchedulesFile(currentYear);
			}
		}
	}

	/**
	 * Builds the current year's schedules off the UI thread behind a progress dialog.
	 */
	private void createYearSchedules() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pd = null;
			private Exception e = null;

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(
						ScheduleActivity.this,
						getResources().getText(R.string.schedules_title),
						getResources().getText(R.string.doing_initial_data_pump_please_wait)
						);
			}

			@Override
			protected Void doInBackground(Void... unused) {
				try {
					// Because doInBackground runs off the UI thread, a successful creation updates
					// the panels and list through runOnUiThread; a false result leaves the screen
					// unchanged.
					if (NC.wpDB.createYearSchedules(currentYear)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (checkIfCurrentYearSchedules(currentYear)) {
									schedulesFragment.bindListAdapterAndRefreshList();
								}
							}
						});
					}
				}
				catch (Exception eLocal) {
					// The failure is kept and shown as a toast after the dialog is dismissed.
					e = eLocal;
				}

				return(null);
			}

			@Override
			protected void onPostExecute(Void unused) {
				pd.dismiss();
				if (e != null) {
					Toast.makeText(ScheduleActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	// Comprueba si se ha creado algún Año en el que estamos, si se ha creado los cronogramas se muestran.
	private boolean checkIfCurrentYearSchedules(int referenceYear) {
		// With at least one schedule, the list and year spinner are shown and the fragment gets
		// the digit and year, so callers can refresh right after a true result. With none, both
		// are hidden and the month spinner is disabled; admins see the creation panel and others
		// see the not-found panel.
		boolean isYearOk = true;
		if (NC.wpDB.countYearSchedules(referenceYear) > 0) {
			schedulesYearNotFoundContainer.setVisibility(View.GONE);
			schedulesYearCreationContainer.setVisibility(View.GONE);
			schedulesFragmentContainer.setVisibility(View.VISIBLE);
			yearSelector.setVisibility(View.VISIBLE);
			monthSelector.setEnabled(true);
			schedulesFragment.setScheduleUserRucLastDigit(currentUserRucLastDigit);
			schedulesFragment.setScheduleYear(referenceYear);
		} else {
			schedulesFragmentContainer.setVisibility(View.GONE);
			yearSelector.setVisibility(View.GONE);
			monthSelector.setEnabled(false);
			if (NC.isAdminUser()) {
				schedulesYearNotFoundContainer.setVisibility(View.GONE);
				schedulesYearCreationContainer.setVisibility(View.VISIBLE);
			} else {
				schedulesYearCreationContainer.setVisibility(View.GONE);
				schedulesYearNotFoundContainer.setVisibility(View.VISIBLE);
			}
			isYearOk = false;
		}
		return isYearOk;
	}

	/**
	 * referenceYear is fixed when the task starts, so a later year change does not alter the
	 * exported file.
	 */
	private void uploadYearSchedulesFile(final int referenceYear) {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog pd = null;
			private String errorMessage = null;

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(),
						getString(R.string.schedule_upload_alert_title),
						getString(R.string.doing_initial_data_pump_please_wait)
						);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				DbxFile schedulesFile = null;

				boolean success = true;
				try {
					// A null result fails the upload with the no-records message.
					List<Schedule> schedulesList = NC.wpDB.fetchSchedules(-1, 0, referenceYear, false);
					if (schedulesList == null) {
						throw new Exception(getString(R.string.no_records_found));
					}

					// Each schedule becomes one CRLF-terminated line holding digit, day, month and
					// year; e.g. digit 3 due on day 15 of month 4 gives "3,15,4," followed by the
					// year.
					StringBuilder scheduleFileContent = new StringBuilder();
					for (Schedule schedule: schedulesList) {
						scheduleFileContent.append(schedule.rucLastDigit).append(",")
						.append(schedule.day).append(",")
						.append(schedule.month).append(",")
						.append(schedule.year).append("\r\n");
					}

					DbxFileSystem dbxFs = DbxFileSystem.forAccount(dbxAccount);
					// The first sync is awaited so that exists reflects the remote folder before
					// the file is replaced.
					dbxFs.awaitFirstSync();

					DbxPath dbxPath = new DbxPath("/Cronogramas/" + referenceYear + ".csv");
					// An existing file is deleted, and the deletion is synced, before a new file
					// is created at the same path.
					if (dbxFs.exists(dbxPath)) {
						dbxFs.delete(dbxPath);
						syncDropbox(dbxFs);
					}

					schedulesFile = dbxFs.create(dbxPath);
					schedulesFile.writeString(scheduleFileContent.toString());
					syncDropbox(dbxFs);
				} catch (Exception e) {
					errorMessage = e.getMessage();
					success = false;
				} finally {
					// The file is closed whether or not the write succeeded.
					if (schedulesFile != null) schedulesFile.close();
				}
				return success;
			}

			// Espera a que termine la sincronización, o lanza el error si falla.
			private void syncDropbox(DbxFileSystem dbxFs) throws DbxException, Exception {
				// Polls the sync status until nothing is in progress, turning the first reported
				// failure into a plain Exception that carries its message.
				DbxException dbxException = null;
				DbxSyncStatus status;
				do {
					status = dbxFs.getSyncStatus();
					dbxException = status.anyFailure();
					if(dbxException != null) {
						throw new Exception(dbxException.getMessage());
					}
				} while (status.anyInProgress());
			}

			@Override
			protected void onPostExecute(Boolean didSucceed) {
				pd.dismiss();
				// Only failures are reported; a successful upload shows nothing after the dialog
				// closes.
				if (!didSucceed) {
					AlertUtil.showAlert(getActivity(), R.string.schedule_upload_alert_title, errorMessage);
				}
			}
		}.execute();
	}

	/**
	 * Reads the year's file from Dropbox and parses every line before replacing that year's stored
	 * schedules, so a line that fails parsing leaves the existing data untouched.
	 */
	private void downloadAndImportYearSchedulesFile(final int referenceYear) {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog pd = null;
			private String errorMessage = null;

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(),
						getString(R.string.schedule_download_progress_title),
						getString(R.string.doing_initial_data_pump_please_wait)
						);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				DbxFile schedulesFile = null;

				String schedulesFileContent = null;
				boolean success = true;

				try {
					DbxFileSystem dbxFs = DbxFileSystem.forAccount(dbxAccount);
					DbxPath dbxPath = new DbxPath("/Cronogramas/" + referenceYear + ".csv");

					dbxFs.awaitFirstSync();
					schedulesFile = dbxFs.open(dbxPath);
					schedulesFileContent = schedulesFile.readString();

					List<Schedule> schedulesList = new ArrayList<Schedule>();

					String[] schedulesFileContentLines = schedulesFileContent.split("\r\n");
					if (schedulesFileContentLines.length > 0) {
						int lineNumber = 0;
						for (String line: schedulesFileContentLines) {
							lineNumber++;

							// Lines are trimmed and split on commas, and exactly four fields are
							// parsed as digit, day, month and year. Blank lines and lines starting
							// with "--" are skipped. Any other line fails with its 1-based number
							// put into the message, e.g. a third line "3,15" reports 3. A
							// non-numeric field fails through Integer.valueOf.
							String[] lineFields = line.trim().split(",");
							final int REQUIRED_LINE_FIELDS = 4;
							if (lineFields.length == REQUIRED_LINE_FIELDS) {
								int scheduleRucLastDigit = Integer.valueOf(lineFields[0]);
								int scheduleDay = Integer.valueOf(lineFields[1]);
								int scheduleMonth = Integer.valueOf(lineFields[2]);
								int scheduleYear = Integer.valueOf(lineFields[3]);

								Schedule schedule = new Schedule(scheduleRucLastDigit, scheduleDay, scheduleMonth,  scheduleYear);
								schedulesList.add(schedule);
							}
							else if (line.trim().length() != 0 && !line.trim().startsWith("--")) {
								String message = getString(R.string.invalid_schedules_data_on_line);
								throw new Exception(message.replace("{0}", String.valueOf(lineNumber)));
							}
						}

						// The year's stored schedules are deleted only after the whole file has
						// parsed, and then each parsed row is inserted.
						NC.wpDB.deleteYearSchedules(referenceYear);
						for (Schedule s: schedulesList) {
							NC.wpDB.createSchedule(s.rucLastDigit, s.day, s.month,  s.year);
						}
					}
					else {
						throw new Exception(getString(R.string.no_schedules_found_in_file));
					}
				} catch (Exception e) {
					success = false;
					errorMessage = e.getMessage();
				} finally {
					// The file is closed whether or not the import succeeded.
					if (schedulesFile != null) schedulesFile.close();
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean didSucceed) {
				pd.dismiss();
				if (didSucceed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On success, the same check used for year selection decides whether
							// to show and refresh the list for the imported year.
							if (checkIfCurrentYearSchedules(referenceYear)) {
								schedulesFragment.bindListAdapterAndRefreshList();
							}
						}
					});
				}
				else {
					// The alert carries the message of whichever step failed: open, read, parse or
					// store.
					AlertUtil.showAlert(getActivity(), R.string.schedule_download_alert_title, errorMessage);
				}
			}
		}.execute();
	}
}
