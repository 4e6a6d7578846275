/*
 * Lets an admin record a daily currency exchange rate (effective date, purchase and sale values)
 * in the local store and upload a rate to Dropbox as a JSON text file under a per-year folder.
 * Non-admin users instead pick a rate file of the current year from Dropbox and import it.
 * onCreate shapes the form by the admin flag, and the menu item and back key toggle the form.
 * processDropboxRequest links an account first when needed (the link result re-enters it through
 * onActivityResult), then runs an AsyncTask whose callback refreshes the list fragment or opens a
 * file selector. The rate to upload and its list index are shared state that must be set before an
 * upload request.
 */
package org.jalbevo.android.ui.currency;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.currency.models.CurrencyExchangeRate;
import org.jalbevo.android.ui.WPActionBarActivity;
import org.jalbevo.android.util.AlertUtil;
import org.jalbevo.android.util.DeviceUtils;
import org.jalbevo.android.util.StringUtils;

public class CurrencyExchangeRatesActivity extends WPActionBarActivity {
	// Dropbox link request codes: upload of the current rate, download of a rates file
	static final int REQUEST_LINK_TO_DBX = 123;
	private static final int REQUEST_LINK_FOR_DOWNLOAD = 789;
	
	/**
	 * Found in onCreate. It is refreshed after every local save or import, and after an upload its
	 * list entry is replaced in place.
	 */
	private CurrencyExchangeRatesListFragment ratesListFragment = null;
	/**
	 * The add-rate form container. The menu item and the back key toggle its visibility, and
	 * validation errors shake it.
	 */
	public ScrollView rateAddLayout = null;
	private TextView effectiveDateView = null;
	private EditText saleRateView = null;
	private EditText purchaseRateView = null;
	private Button saveButton = null;
	private Button downloadButton = null;
	/**
	 * Created by initFields. It holds the form's effective date, and its year also picks the
	 * Dropbox folder listed for download and the year the list fragment shows.
	 */
	private Calendar effectiveDateCalendar = null;
	private DatePickerDialog.OnDateSetListener effectiveDateCalendarDialogListener = null;
	private Spinner ratesFilesSelector = null;
	/**
	 * Pattern with the full weekday name, unpadded day, full month name and four-digit year, used
	 * both for the date field and for the file selector entries.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onResume and onBackPressed check it.
	 */
	private MenuItem addRateMenuItem = null;
	
	private DbxAccountManager dbxAccountManager = null;
	private DbxAccount dbxAccount = null;
	/**
	 * Set through setCurrentCurrencyExchangeRate and read by the upload callback, which resets
	 * both fields to null and 0 once the upload ends, whether it succeeded or not.
	 */
	private CurrencyExchangeRate currentCurrencyExchangeRate = null;
	private int currentCurrencyExchangeRateIndex = 0;
	/**
	 * Files backing the selector: spinner position p maps to element p - 1, because position 0 is
	 * the prompt.
	 */
	private List<DbxFileInfo> dbxCurrentRatesFilesList = null;
	
	/**
	 * The upload branch of processDropboxRequest reads this rate and later writes it back at this
	 * index of the fragment's list, so these must be set before that request is made.
	 */
	public void setCurrentCurrencyExchangeRate(CurrencyExchangeRate currentCurrencyExchangeRate, int currentCurrencyExchangeRateIndex) {
		this.currentCurrencyExchangeRate = currentCurrencyExchangeRate;
		this.currentCurrencyExchangeRateIndex = currentCurrencyExchangeRateIndex;
	}
	
	/**
	 * Returns this activity so the anonymous listeners and tasks below can pass it where an
	 * Activity or Context is needed.
	 */
	private Activity getActivity() {
		return this;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read once here and used to decide which controls are shown and which listeners are
        // wired.
        final boolean isAdminUser = NC.isAdminUser();
        
        // The account manager every Dropbox operation in this activity goes through.
        dbxAccountManager = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        
        createMenuDrawer(R.layout.activity_currency_exchange_rates);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		setTitle(R.string.currency_exchange_rates_activity_title);
		
		rateAddLayout = (ScrollView)findViewById(R.id.currencyExchangeRatesAdd_layout);
		
		effectiveDateView = (TextView)findViewById(R.id.currencyExchangeRateAdd_dateInput);
		
		
		// Admins change the date through a picker. Other users see a fixed label, and the
		// selectable date view is hidden.
		if(isAdminUser) {
			effectiveDateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					chooseEffectiveDateCalendar();
				}
			});
		} else {
			final TextView effectiveDateTextView = (TextView)findViewById(R.id.currencyExchangeRateAdd_dateLabel);
			effectiveDateTextView.setVisibility(View.VISIBLE);
			
			final TextView effectiveDateChooseTextView = (TextView)findViewById(R.id.currencyExchangeRateAdd_dateSelect);
			effectiveDateChooseTextView.setVisibility(View.GONE);
			effectiveDateView.setVisibility(View.GONE);
		}
		
		purchaseRateView = (EditText)findViewById(R.id.currencyExchangeRateAdd_purchaseInput);
		saleRateView = (EditText)findViewById(R.id.currencyExchangeRateAdd_saleInput);
		
		// Non-admins cannot enter rates, so both inputs and their labels are hidden.
		if(!isAdminUser) {
			final TextView purchaseRateLabel = (TextView)findViewById(R.id.currencyExchangeRateAdd_purchaseLabel);
			purchaseRateLabel.setVisibility(View.GONE);
			
			final TextView saleRateLabel = (TextView)findViewById(R.id.currencyExchangeRateAdd_saleLabel);
			saleRateLabel.setVisibility(View.GONE);
			
			purchaseRateView.setVisibility(View.GONE);
			saleRateView.setVisibility(View.GONE);
		}
		
		saveButton = (Button)findViewById(R.id.currencyExchangeRateAdd_saveButton);
		if(isAdminUser) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				// Kept as listener fields so the Runnable below can read the parsed values. They
				// are reset to null at the start of each click.
				private BigDecimal purchaseRate = null,
								   saleRate = null;
				
				private int effectiveYear = 0,
							effectiveMonth = 0,
							effectiveDay = 0;
				
				@Override
				public void onClick(View v) {
					hideKeyboard();
					// Errors accumulate so every problem with the input is reported in one toast.
					final StringBuilder errorMessage = new StringBuilder();
					
					String currentRateValue = "";
					
					purchaseRate = null;
					// Empty input adds the empty-rate message. Text BigDecimal cannot parse, such
					// as "1,5", throws NumberFormatException and adds the invalid-rate message,
					// leaving the rate null.
					try {
						currentRateValue = purchaseRateView.getText().toString().trim();
						if(StringUtils.isEmptyOrNull(currentRateValue)) {
							errorMessage.append(getString(R.string.currency_exchange_rate_error_empty_purchase_rate));
						} else {
							purchaseRate = new BigDecimal(currentRateValue);
						}
					} catch (NumberFormatException nfe) {
						errorMessage.append(getString(R.string.currency_exchange_rate_error_invalid_purchase_rate));
					}
					
					saleRate = null;
					try {
						currentRateValue = saleRateView.getText().toString().trim();
						if(StringUtils.isEmptyOrNull(currentRateValue)) {
							errorMessage.append(getString(R.string.currency_exchange_rate_error_empty_sale_rate));
						} else {
							saleRate = new BigDecimal(currentRateValue);
						}
					} catch (NumberFormatException nfe) {
						errorMessage.append(getString(R.string.currency_exchange_rate_error_invalid_sale_rate));
					}
					
					effectiveYear = effectiveDateCalendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so one is added to store months 1 to 12, e.g.
					// index 0 becomes 1.
					effectiveMonth = effectiveDateCalendar.get(Calendar.MONTH) + 1;
					effectiveDay = effectiveDateCalendar.get(Calendar.DAY_OF_MONTH);
					// Only one rate per effective date is allowed: a non-null lookup blocks the
					// save.
					if(NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(effectiveYear, effectiveMonth, effectiveDay) != null) {
						errorMessage.append(getString(R.string.currency_exchange_rate_error_already_exists));
					}
					
					if(errorMessage.length() > 0) {
						// The intro text is prefixed only once, ahead of all collected messages.
						errorMessage.insert(0, getString(R.string.currency_exchange_rate_error_intro));
						
						final Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				        rateAddLayout.startAnimation(shake);
						
						Toast.makeText(getActivity(), errorMessage.toString(), Toast.LENGTH_LONG).show();
					} else {
						// onClick already runs on the UI thread, so runOnUiThread executes the
						// Runnable immediately.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// A result above -1 counts as saved. Passing the add item to
								// onOptionsItemSelected then closes the still-visible form and
								// clears its fields.
								if(NC.wpDB.createCurrencyExchangeRate(effectiveYear, effectiveMonth, effectiveDay, purchaseRate, saleRate) > -1) {
									ratesListFragment.bindListAdapterAndRefreshList();
									onOptionsItemSelected(addRateMenuItem);
								} else {
									final Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
							        rateAddLayout.startAnimation(shake);
									Toast.makeText(getActivity(), getString(R.string.currency_exchange_rate_error_saving), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			});
		} else {
			saveButton.setVisibility(View.GONE);
		}
		
		downloadButton = (Button)findViewById(R.id.currencyExchangeRatesAdd_downloadButton);
		// The download button is offered only to non-admin users.
		if(NC.isAdminUser()) {
			downloadButton.setVisibility(View.GONE);
		} else {
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					processDropboxRequest(REQUEST_LINK_FOR_DOWNLOAD);
				}
			});
		}
		
		ratesFilesSelector = (Spinner)findViewById(R.id.currencyExchangeRatesAdd_ratesFilesSelector);
		
		// Must run before the lines below, since it creates effectiveDateCalendar, which they
		// read.
		initFields();
		
		ratesListFragment = (CurrencyExchangeRatesListFragment)getSupportFragmentManager().findFragmentById(R.id.currencyExchangeRatesList_ratesList);
		// The list fragment starts on the current year's rates.
		ratesListFragment.ratesEffectiveYear = effectiveDateCalendar.get(Calendar.YEAR);
		
		this.effectiveDateCalendarDialogListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				effectiveDateCalendar.set(Calendar.YEAR, year);
				effectiveDateCalendar.set(Calendar.MONTH, monthOfYear);
				effectiveDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				effectiveDateView.setText(dateFormat.format(effectiveDateCalendar.getTime()));
			}
		};
		
		// Only informs the user. onResume is where the form opens automatically when no rates
		// exist.
		if(NC.wpDB.countCurrencyExchangeRates() == 0) {
			Toast.makeText(this, getString(R.string.currency_exchange_rates_list_empty), Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Reuses one list instance across selector openings and creates it on first use or after
     * onDestroy has nulled it.
     */
    private void clearDbxCurrentRatesFilesList() {
    	if(dbxCurrentRatesFilesList == null) {
    		dbxCurrentRatesFilesList = new ArrayList<DbxFileInfo>();
    	} else {
    		dbxCurrentRatesFilesList.clear();
    	}
    }
    
    // Rate file names have the form yyyy-MM-dd.txt
    private Calendar extractDateFromRateFileName(DbxFileInfo dbxFileInfo) {
    	// A name with fewer than three dash-separated parts, or with non-numeric parts, throws
    	// here. The selector's caller leaves that file out.
    	String fileName = dbxFileInfo.path.getName().replace(".txt", "");
		Calendar c = Calendar.getInstance(Locale.getDefault());
		String[] dateParts = fileName.split("-");
		final int year = Integer.valueOf(dateParts[0]),
				  month = Integer.valueOf(dateParts[1]),
				  day = Integer.valueOf(dateParts[2]);
		// Calendar months are zero-based, so a file month of 3 is stored as 2. Time-of-day fields
		// keep the current time.
		c.set(year, month - 1, day);
		return c;
    }
    
    private void openRatesFilesSelector(List<DbxFileInfo> dbxRatesFilesList) {
    	// A private copy is kept so entries that fail to parse can be dropped without touching the
    	// caller's list.
    	clearDbxCurrentRatesFilesList();
    	dbxCurrentRatesFilesList.addAll(dbxRatesFilesList);
    	
    	ratesFilesSelector.setAdapter(null);
    	ratesFilesSelector.setOnItemSelectedListener(null);
    	
    	ArrayList<String> ratesFilesNamesList = new ArrayList<String>();
    	// The prompt occupies position 0, so the file at copy index i appears at spinner position
    	// i + 1.
    	ratesFilesNamesList.add(getString(R.string.currency_exchange_rates_download_select_file));
    	
    	for(DbxFileInfo dbxFileInfo : dbxRatesFilesList) {
    		try {
    			final Calendar c = extractDateFromRateFileName(dbxFileInfo);
    			
    			// Entries are tab-indented below the prompt and show the date taken from the file
    			// name.
    			ratesFilesNamesList.add("\t" + dateFormat.format(c.getTimeInMillis()));
    		} catch (Exception e) {
    			// Not a rate file: left out of both lists, so positions still match.
    			dbxCurrentRatesFilesList.remove(dbxFileInfo);
    		}
    	}
    	
    	ArrayAdapter<String> ratesFilesSelectorAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, ratesFilesNamesList);
    	ratesFilesSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	ratesFilesSelector.setAdapter(ratesFilesSelectorAdapter);
    	// A fresh adapter starts on position 0, the prompt, which the listener ignores, so no
    	// download starts until the user picks a file.
    	ratesFilesSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long id) {
				// Position 0 is the prompt entry
				if(position > 0) {
					// Subtracting one maps the spinner position back to the filtered file list.
					downloadAndImportCurrencyExchangeRateFile(dbxCurrentRatesFilesList.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentAdapter) {}
		});
    	
    	// Opens the dropdown at once so the user picks a file right after the listing arrives.
    	ratesFilesSelector.performClick();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	hideKeyboard();
    	// When the store has no rates, the add form is opened automatically on resume, but only
    	// once the menu exists and the form is hidden.
    	if(addRateMenuItem != null && rateAddLayout.getVisibility() == View.GONE && NC.wpDB.countCurrencyExchangeRates() == 0) {
    		onOptionsItemSelected(addRateMenuItem);
    	}
    }
    
    private void hideKeyboard() {
		// The date view's window token is used for every keyboard hide, whichever field had focus.
		DeviceUtils.hideKeyboard(getActivity(), effectiveDateView.getApplicationWindowToken());
	}
    
    private void initFields() {
		// The form always starts on today's date.
		effectiveDateCalendar = new GregorianCalendar();
		effectiveDateCalendar.set(Calendar.HOUR, 0);
		effectiveDateCalendar.set(Calendar.MINUTE, 0);
		effectiveDateCalendar.set(Calendar.SECOND, 0);
		effectiveDateCalendar.set(Calendar.MILLISECOND, 0);
		effectiveDateView.setText(dateFormat.format(effectiveDateCalendar.getTime()));
		
		saleRateView.setText("");
		purchaseRateView.setText("");
	}
    
    private void clearFields() {
    	// The date text is blanked as well. initFields writes it again the next time the form
    	// opens.
    	effectiveDateView.setText("");
    	saleRateView.setText("");
		purchaseRateView.setText("");
    }
	
	private void chooseEffectiveDateCalendar() {
		// The picker opens on the date currently held in effectiveDateCalendar.
		DatePickerDialog calendarDateDialog = new DatePickerDialog(getActivity(), this.effectiveDateCalendarDialogListener, 
																   effectiveDateCalendar.get(Calendar.YEAR),
																   effectiveDateCalendar.get(Calendar.MONTH),
																   effectiveDateCalendar.get(Calendar.DAY_OF_MONTH));
		calendarDateDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case REQUEST_LINK_TO_DBX:
            // Both link codes end here. A successful link re-enters processDropboxRequest with the
            // same code so the pending upload or download continues, and a cancelled link clears
            // the account.
            case REQUEST_LINK_FOR_DOWNLOAD:
                if (resultCode == Activity.RESULT_OK) {
                	processDropboxRequest(requestCode);
                } else {
                    dbxAccount = null;
                }
                
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.currency_exchange_rates, menu);
		addRateMenuItem = menu.findItem(R.id.action_add_currency_exchange_rate);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.action_add_currency_exchange_rate:
            	// Acts as a toggle: a visible form is cleared and hidden with the add icon
            	// restored, and a hidden one is reset to today and shown with the close icon.
            	if(rateAddLayout.getVisibility() == View.VISIBLE) {
            		clearFields();
            		item.setIcon(R.drawable.currency_sign_dollar_add);
            		rateAddLayout.setVisibility(View.GONE);
            	} else {
            		initFields();
            		rateAddLayout.setVisibility(View.VISIBLE);
            		item.setIcon(R.drawable.currency_sign_dollar_close);
            	}
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	@Override
	public void onBackPressed() {
		// Back closes an open form before leaving the activity. Fields are not cleared here, but
		// reopening through the menu calls initFields.
		if(this.rateAddLayout.getVisibility() == View.GONE) {
			super.onBackPressed();
		} else {
			this.rateAddLayout.setVisibility(View.GONE);
			if(this.addRateMenuItem != null) {
				this.addRateMenuItem.setIcon(R.drawable.currency_sign_dollar_add);
			}
		}
	}

	/**
	 * Without a linked account it only starts linking. The result arrives in onActivityResult,
	 * which calls this again with the same code.
	 */
	public void processDropboxRequest(final int requestCode) {
		dbxAccount = dbxAccountManager.getLinkedAccount();
		
		if(dbxAccount == null) {
			dbxAccountManager.startLink(getActivity(), requestCode);
		} else {
			if(requestCode == REQUEST_LINK_TO_DBX) {
				uploadCurrencyExchangeRateFile(currentCurrencyExchangeRate, new UploadCallback() {
					@Override
					public void done(boolean success) {
						if(success) {
							// done is called from onPostExecute on the UI thread, so this Runnable
							// runs immediately, before the fields are reset below. That order lets
							// it still read the current rate and index.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									currentCurrencyExchangeRate.uploadTime = System.currentTimeMillis();
									// The new upload time is stored locally, and the same object
									// replaces the list entry at the saved index so the adapter
									// redraws it.
									NC.wpDB.updateCurrencyExchangeRateUploadTime(currentCurrencyExchangeRate.id, currentCurrencyExchangeRate.uploadTime);
									
									ratesListFragment.currencyExchangeRatesList.set(currentCurrencyExchangeRateIndex, currentCurrencyExchangeRate);
									ratesListFragment.currencyExchangeRatesAdapter.notifyDataSetChanged();
								}
							});
						}
						
						currentCurrencyExchangeRateIndex = 0;
						currentCurrencyExchangeRate = null;
					}
				});
			} else if(requestCode == REQUEST_LINK_FOR_DOWNLOAD) {
				// Lists the Dropbox folder for the year of the form's date, which is today's year
				// unless the date was changed.
				fetchCurrencyExchangeRateFiles(effectiveDateCalendar.get(Calendar.YEAR), new FetchCallback() {
					@Override
					public void done(boolean success, List<DbxFileInfo> ratesFilesList) {
						if(success) {
							// A successful listing can still be empty when the year folder holds
							// no files, so the user is told instead of being shown an empty
							// selector.
							if(ratesFilesList == null || ratesFilesList.size() <= 0) {
								AlertUtil.showAlert(getActivity(), R.string.currency_exchange_rates_fetching_message,
													getString(R.string.currency_exchange_rates_download_select_file_none));
							} else {
								openRatesFilesSelector(ratesFilesList);
							}
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbxAccountManager = null;
		dbxAccount = null;
		dbxCurrentRatesFilesList = null;
	}
	
	/**
	 * Called on the UI thread with the outcome and the folder listing, which stays null unless the
	 * folder existed and was listed.
	 */
	private interface FetchCallback {
		public void done(boolean success, List<DbxFileInfo> ratesFilesList);
	}
	
	/**
	 * Shows a progress dialog, waits for the first sync, and lists "/Tipos de Cambio/<year>". A
	 * missing year folder returns false without throwing.
	 */
	private void fetchCurrencyExchangeRateFiles(final int effectiveYear, final FetchCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog pd = null;
			private String errorMessage = null;
			private List<DbxFileInfo> ratesFilesList = null;
			
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), getString(R.string.currency_exchange_rates_fetching_message), getString(R.string.please_wait));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				
				try {
					final DbxFileSystem dbxFileSystem = DbxFileSystem.forAccount(dbxAccount);
					dbxFileSystem.awaitFirstSync();
					final DbxPath dbxYearPath = new DbxPath("/Tipos de Cambio/" + effectiveYear);
					
					if(dbxFileSystem.exists(dbxYearPath)) {
						ratesFilesList = dbxFileSystem.listFolder(dbxYearPath);
						success = true;
					}
				} catch (Exception e) {
					errorMessage = e.getMessage();
					success = false;
				}
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				// The dialog is dismissed before any alert or callback, whatever the outcome.
				pd.dismiss();
				
				if(!success) {
					AlertUtil.showAlert(getActivity(), R.string.currency_exchange_rates_fetching_message, errorMessage);
				}
				
				callback.done(success, ratesFilesList);
			}
		}.execute();
	}
	
	/**
	 * Receives only whether the file was written and synced. The caller updates local state.
	 */
	private interface UploadCallback {
		public void done(boolean success);
	}
	
	/**
	 * Writes the rate's JSON to "/Tipos de Cambio/<year>/<yyyy-MM-dd>.txt", creating the year
	 * folder if needed and waiting for sync after each change.
	 */
	private void uploadCurrencyExchangeRateFile(final CurrencyExchangeRate currencyExchangeRate, final UploadCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog pd = null;
			private String errorMessage = null;
			
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), getString(R.string.currency_exchange_rates_uploading_message), getString(R.string.please_wait));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				DbxFile currencyExchangeRateFile = null;
				
				try {
					final DbxFileSystem dbxFileSystem = DbxFileSystem.forAccount(dbxAccount);
					dbxFileSystem.awaitFirstSync();
					
					final DbxPath dbxYearPath = new DbxPath("/Tipos de Cambio/" + currencyExchangeRate.effectiveYear);
					if(!dbxFileSystem.exists(dbxYearPath)) {
						dbxFileSystem.createFolder(dbxYearPath);
						syncDropbox(dbxFileSystem);
					}
					
					// Zero-padded yyyy-MM-dd file name
					final String fileName = String.format(Locale.getDefault(), "%1$4d-%2$2d-%3$2d", currencyExchangeRate.effectiveYear,
																										currencyExchangeRate.effectiveMonth,
																										currencyExchangeRate.effectiveDay).replace(" ", "0");
					// With month 3 and day 7, "%2$2d" yields " 3" and " 7", and replacing spaces
					// gives "03" and "07".
					final DbxPath dbxFilePath = new DbxPath(dbxYearPath.toString() + "/" + fileName + ".txt");
					if(dbxFileSystem.exists(dbxFilePath)) {
						// An existing file for the date is deleted and synced before it is
						// recreated.
						dbxFileSystem.delete(dbxFilePath);
						syncDropbox(dbxFileSystem);
					}
					
					currencyExchangeRateFile = dbxFileSystem.create(dbxFilePath);
					currencyExchangeRateFile.writeString(currencyExchangeRate.toJSON().toString());
					syncDropbox(dbxFileSystem);
					
					success = true;
				} catch (Exception e) {
					errorMessage = e.getMessage();
					success = false;
				} finally {
					// The file is closed on both the success and failure paths.
					if(currencyExchangeRateFile != null) {
						currencyExchangeRateFile.close();
					}
				}
				
				return success;
			}
			
			// Waits while a sync is in progress, failing on the first reported sync error
			private void syncDropbox(DbxFileSystem dbxFileSystem) throws DbxException, Exception {
				// This spins without sleeping, which is tolerable only because it runs on the
				// AsyncTask background thread.
				// A failure that ended the sync is thrown as well.
				DbxSyncStatus status;
				do {
					status = dbxFileSystem.getSyncStatus();
					DbxException failure = status.anyFailure();
					if(failure != null) {
						throw new Exception(failure.getMessage());
					}
				} while(status.anyInProgress());
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				pd.dismiss();
				
				if(!success) {
					AlertUtil.showAlert(getActivity(), R.string.currency_exchange_rates_uploading_message, errorMessage);
				}
				
				callback.done(success);
			}
		}.execute();
	}
	
	/**
	 * Downloads the chosen file and parses it as JSON into a rate whose upload time is the file's
	 * modified time. The rate is then saved on the UI thread, inserted or updated by date.
	 */
	private void downloadAndImportCurrencyExchangeRateFile(final DbxFileInfo dbxSelectedFileInfo) {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog pd = null;
			private String errorMessage = null;
			private CurrencyExchangeRate currencyExchangeRate = null;
			
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), getString(R.string.currency_exchange_rates_downloading_message), getString(R.string.please_wait));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				DbxFile currencyExchangeRateFile = null;
				
				try {
					final DbxFileSystem dbxFileSystem = DbxFileSystem.forAccount(dbxAccount);
					final DbxPath dbxFilePath = dbxSelectedFileInfo.path;
					
					dbxFileSystem.awaitFirstSync();
					
					currencyExchangeRateFile = dbxFileSystem.open(dbxFilePath);
					final String fileContent = currencyExchangeRateFile.readString();
					
					final JSONObject jsonFileContent = new JSONObject(fileContent);
					currencyExchangeRate = new CurrencyExchangeRate(jsonFileContent);
					currencyExchangeRate.uploadTime = dbxSelectedFileInfo.modifiedTime.getTime();
					
					success = true;
				} catch (Exception e) {
					errorMessage = e.getMessage();
					success = false;
				} finally {
					if(currencyExchangeRateFile != null) {
						currencyExchangeRateFile.close();
					}
				}
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				pd.dismiss();
				
				if(success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The effective date used for the lookup comes from the file name, not
							// from the JSON content.
							final Calendar c = extractDateFromRateFileName(dbxSelectedFileInfo);
							
							final int effectiveYear = c.get(Calendar.YEAR),
									  effectiveMonth = c.get(Calendar.MONTH) + 1,
									  effectiveDay = c.get(Calendar.DAY_OF_MONTH);
							
							CurrencyExchangeRate savedCurrencyExchangeRate = NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(effectiveYear, effectiveMonth, effectiveDay);
							boolean savedSuccessfully = false;
							
							// No record for that date yields an insert. Otherwise the existing
							// record takes the downloaded values and is updated, so importing
							// twice never duplicates a date.
							if(savedCurrencyExchangeRate == null) {
								savedSuccessfully = NC.wpDB.createCurrencyExchangeRate(currencyExchangeRate) > -1;
							} else {
								savedCurrencyExchangeRate.set(currencyExchangeRate);
								savedSuccessfully = NC.wpDB.updateCurrencyExchangeRate(savedCurrencyExchangeRate);
							}
							
							// Only a successful save refreshes the list. A failed save shows a
							// separate message from a failed download.
							if(savedSuccessfully) {
								ratesListFragment.bindListAdapterAndRefreshList();
							} else {
								AlertUtil.showAlert(getActivity(), R.string.currency_exchange_rates_downloading_message,
																	getString(R.string.currency_exchange_rates_download_error_saving));
							}
						}
					});
				} else {
					AlertUtil.showAlert(getActivity(), R.string.currency_exchange_rates_downloading_message, errorMessage);
				}
			}
		}.execute();
	}
}
