package org.jalbevo.android.ui.schedules;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.jalbevo.android.Config;
import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.schedules.models.Schedule;
import org.jalbevo.android.util.AlertUtil;

/**
 * Clase que muestra la lista de calendarios disponibles en formato TextView.
 * 
 * @see {@link ListFragment}
 */
public class ScheduleListFragment extends ListFragment {

	/**
	 * Adaptador para utilizar con la lista de los calendarios de RUC
	 */
	private SchedulesAdapter schedulesAdapter = null;

	/**
	 * Objeto List con los datos de los calendarios de RUC
	 */
	private List<Schedule> schedulesList = null;

	/**
	 * Número del Año del calendario actualmente cargado.
	 */
	private int scheduleYear = 0;

	/**
	 * Número del Mes del calendario actualmente cargado.
	 */
	private int scheduleMonth = 0;
	
	/**
	 * Último dígito del RUC del calendario actualmente cargado.
	 */
	private int scheduleUserRucLastDigit = -1;

	/**
	 * Array de Strings con los nombres de los meses del año para mostrar en
	 * los TextView del calendario
	 */
	private String[] monthsList = null;

	/**
	 * Array de Strings con los días de la semana para mostrar los TextView de la lista de calendario.
	 */
	private String[] daysOfWeekList = null;
	/**
	 * Formato de fecha para mostrar el día de la obligación.
	 */
	private SimpleDateFormat dateFormat = null;
	
	public ScheduleListFragment() {
	}
	
	public void setScheduleUserRucLastDigit(int scheduleUserRucLastDigit) {
		this.scheduleUserRucLastDigit = scheduleUserRucLastDigit;
	}

	public void setMonthsList(String[] monthsList) {
		this.monthsList = monthsList;
	}

	public void setScheduleMonth(int scheduleMonth) {
		this.scheduleMonth = scheduleMonth;
	}

	public void setScheduleYear(int scheduleYear) {
		this.scheduleYear = scheduleYear;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This replaces any year given through setScheduleYear before onCreate, so that setter
		// only takes effect when it is called after this point.
		scheduleYear = Config.schedulesCurrentYear();
		daysOfWeekList = getResources().getStringArray(R.array.days_of_week_list);
		dateFormat = new SimpleDateFormat(getString(R.string.days_of_week_date_format), Locale.getDefault());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bindListAdapterAndRefreshList();
	}
	
	/**
	 * Rebuilds the list from the database using the current year, month and RUC digit, so values
	 * passed to the setters only show up after this runs. It needs the list view, so it can only
	 * run from onActivityCreated onwards.
	 */
	public void bindListAdapterAndRefreshList() {
		ListView listView = getListView();
		// The old adapter is invalidated and detached before the new one is bound, so no rows from
		// the previous query stay visible.
		if (schedulesAdapter != null) {
			schedulesAdapter.notifyDataSetInvalidated();
			setListAdapter(null);
		}

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setDividerHeight(1);

		/*
		 * Obtener de la base de datos los calendarios de RUC
		 */
		schedulesList = NC.wpDB.fetchSchedules(scheduleUserRucLastDigit, scheduleMonth, scheduleYear, NC.isAdminUser());
		// A null query result becomes an empty list, so the adapter and the click handler always
		// have a backing list.
		if (schedulesList == null) {
			schedulesList = new ArrayList<Schedule>();
		}

		schedulesAdapter = new SchedulesAdapter(getActivity(), schedulesList);
		setListAdapter(schedulesAdapter);
		schedulesAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public void onListItemClick(ListView listView, View v, final int position, long id) {
		listView.setItemChecked(position, true);

		final Schedule schedule = schedulesAdapter.getItem(position);
		
		if (NC.isAdminUser()) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, schedule.year);
			// Schedule.month is 1-based and Calendar.MONTH is 0-based, so month 3 becomes 2
			// (March).
			c.set(Calendar.MONTH, schedule.month - 1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			// The bounds start at midnight: a row with no day opens the picker at midnight of
			// day 1, which a later minimum would come after.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			final long minDate = c.getTimeInMillis();
			
			// maxDate is the last day of the same month, for example the 29th for February in a
			// leap year.
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			final long maxDate = c.getTimeInMillis();

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Guardar el día seleccionado si pertenece al mes del calendario
					if (year == schedule.year && monthOfYear == (schedule.month - 1)) {
						final int previousDay = schedule.day;
						schedule.day = dayOfMonth;
						
						if (NC.wpDB.updateSchedule(schedule)) {
							schedulesList.set(position, schedule);
							schedulesAdapter.notifyDataSetChanged();
						} else {
							schedule.day = previousDay;
							AlertUtil.showAlert(getActivity(), R.string.app_name, R.string.error_updating_schedule_date);
						}
					} else {
						AlertUtil.showAlert(getActivity(), R.string.app_name, R.string.error_selecting_schedule_date);
					}
        		}
    		},
			schedule.year, schedule.month - 1, schedule.day == 0 ? 1 : schedule.day);

			// setMinDate and setMaxDate need API 11, which is why the method suppresses NewApi. On
			// older devices only the year and month check in onDateSet rejects other months.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog.getDatePicker().setMinDate(minDate);
				dialog.getDatePicker().setMaxDate(maxDate);		    
			}
					
			dialog.show();
		}
	}

	@Override
	public void setListAdapter(ListAdapter listAdapter) {
		super.setListAdapter(listAdapter);
	}

	/**
	 * Calendario de la obligación
	 * 
	 * @param schedule	Datos del calendario de la obligación
	 * @return Objeto Calendar con la información de la fecha de la obligación
	 */
	private Calendar dayScheduleCalendar(Schedule schedule) {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		// Seconds and milliseconds keep the current time. Fields resolve only on the next get, so
		// setting the day before the month still yields that day in that month.
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.DAY_OF_MONTH, schedule.day);
		c.set(Calendar.MONTH, schedule.month - 1);
		c.set(Calendar.YEAR, schedule.year);
		return c;
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState.isEmpty()) {
	        // Essentially, must put something in the bundle.
			outState.putBoolean("bug_19917_fix", true);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Adaptador para la lista de calendarios de RUC.
	 * 
	 * @see {@link ArrayAdapter}
	 */
    public class SchedulesAdapter extends ArrayAdapter<Schedule> {
        
    	private int daysBeforeExpiry = 0;
    	private int redColor = 0;
    	private int greenColor = 0;

        /**
         * Constructor del Adaptador para la lista de calendarios de RUC.
         * 
         * @param context			Contexto de la aplicación/Actividad
         * @param objects	lista de calendarios
         */
        public SchedulesAdapter(Context context, List<Schedule> objects) {
    		// Enlazar al TextView del mes del calendario
            super(context, R.layout.schedule_row, R.id.rucScheduleMonth, objects);
            // A non-positive daysBeforeExpiry falls back to a three-day warning threshold.
            daysBeforeExpiry = NC.getCurrentScheduleUser().daysBeforeExpiry;
            if (daysBeforeExpiry <= 0) {
            	daysBeforeExpiry = 3;
            }
			
            redColor = context.getResources().getColor(R.color.dark_red);
            greenColor = context.getResources().getColor(R.color.dark_green);
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates schedule_row and writes the item's toString into
            // rucScheduleMonth. That text is overwritten below.
            View view = super.getView(position, convertView, parent);

            final Schedule schedule = getItem(position);
            // The holder is cached on the row's tag, so recycled rows skip the findViewById
            // lookups.
            ScheduleViewHolder scheduleHolder = (ScheduleViewHolder) view.getTag();
            if (scheduleHolder == null) {
            	scheduleHolder = new ScheduleViewHolder(view);
            	view.setTag(scheduleHolder);
            }

            // Mostrar el último dígito del RUC del calendario de vencimientos
            scheduleHolder.scheduleRucLastDigitView.setText(String.valueOf(schedule.rucLastDigit));
            
            // Mostrar el día de la obligación
            if (schedule.day > 0) {
            	Calendar c = dayScheduleCalendar(schedule);
            	// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives 0 to 6,
            	// so days_of_week_list must hold seven names starting with Sunday.
            	int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            	// monthsList is indexed directly by the 1-based schedule.month, so it needs at
            	// least 13 entries to reach index 12. It must be set before the first row is
            	// drawn.
            	String monthLowerCase = monthsList[schedule.month].toLowerCase(Locale.getDefault());
            	String dayOfWeekLowerCase = daysOfWeekList[dayOfWeek].toLowerCase(Locale.getDefault());
				// The formatter's lowercase month and weekday names are replaced with the
				// spellings from the arrays. This only changes the text when the formatter output
				// matches the lowercased array strings.
				String date = dateFormat.format(c.getTime()).replace(monthLowerCase, monthsList[schedule.month]).replace(dayOfWeekLowerCase, daysOfWeekList[dayOfWeek]);
            	
                scheduleHolder.scheduleMonthView.setText(Html.fromHtml("<i>" + date + "  </i>"));
            } else {
            	scheduleHolder.scheduleMonthView.setText(monthsList[schedule.month] + " " + schedule.year);
            }
            
            if (NC.isAdminUser()) {
            	scheduleHolder.scheduleRemainingDays.setVisibility(View.GONE);
            } else {
	            boolean hideRemainingDays = true;
	            
            	// Remaining days show only when a RUC digit is set (-1 means none), the row has a
            	// due day and the due date is in the current month and not before today. For
            	// example, due on the 20th with today the 17th gives 3.
            	if (scheduleUserRucLastDigit > -1 && schedule.day > 0) {
		    		Calendar scheduleCalendar = dayScheduleCalendar(schedule);
		    		Calendar c = Calendar.getInstance(Locale.getDefault());
		    		
		    		if (scheduleCalendar.get(Calendar.YEAR) == c.get(Calendar.YEAR) && scheduleCalendar.get(Calendar.MONTH) == c.get(Calendar.MONTH) && scheduleCalendar.get(Calendar.DAY_OF_MONTH) >= c.get(Calendar.DAY_OF_MONTH)) {
		    			int daysRemaining = scheduleCalendar.get(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH);
		    			if (daysRemaining >= 0) {
			    			String suffix;
			    			if (daysRemaining == 0) {
			        			suffix = getString(R.string.schedules_days_to_expiry_today);
			        		} else if (daysRemaining == 1) {
			        			suffix = getString(R.string.schedules_days_to_expiry_singular);
			        		} else {
			        			suffix = getString(R.string.schedules_days_to_expiry);
			        		}
	
			    			// The number is written only when it is above 1. For 0 and 1, the
			    			// suffix string alone carries the wording.
			    			scheduleHolder.scheduleRemainingDays.setText(Html.fromHtml("<i><b>" + (daysRemaining > 1 ? String.valueOf(daysRemaining) + " " : "") + suffix + " </b></i>"));
			    			// The threshold is inclusive. With daysBeforeExpiry 3, three days left
			    			// shows in red and four in green.
			    			if (daysRemaining <= daysBeforeExpiry) {
			    				// rojo oscuro
			    				scheduleHolder.scheduleRemainingDays.setTextColor(redColor);
			    			} else {
			    				// verde oscuro
			    				scheduleHolder.scheduleRemainingDays.setTextColor(greenColor);
			    			}
			    			
			    			hideRemainingDays = false;
		    			}
		    		}
	            }
	            
	            // Visibility is set in both branches because recycled rows can keep the previous
	            // row's state.
	            if (hideRemainingDays) {
	            	scheduleHolder.scheduleRemainingDays.setVisibility(View.GONE);
	            } else {
	            	scheduleHolder.scheduleRemainingDays.setVisibility(View.VISIBLE);
	            }
            }
            
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
        	super.notifyDataSetChanged();
        }
    }

    /**
     * Clase para la vista de cada calendario de RUC en la lista de calendarios.
     */
    private class ScheduleViewHolder {

    	public TextView scheduleRucLastDigitView = null;
    	public TextView scheduleMonthView = null;
    	public TextView scheduleRemainingDays = null;
    	
        public ScheduleViewHolder(View row) {
        	scheduleRucLastDigitView = (TextView) row.findViewById(R.id.rucScheduleRucLastDigit);
        	scheduleMonthView = (TextView) row.findViewById(R.id.rucScheduleMonth);
        	scheduleRemainingDays = (TextView) row.findViewById(R.id.rucScheduleRemainingDays);
        }

    }

}
