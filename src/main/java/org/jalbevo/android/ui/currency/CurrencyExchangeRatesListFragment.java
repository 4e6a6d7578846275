/*
 * Lists the currency exchange rates stored in NC.wpDB for ratesEffectiveYear as a single-choice
 * list, showing each row's date, purchase rate and sale rate. onCreate picks the number format
 * first, and onActivityCreated then builds the list through bindListAdapterAndRefreshList. Tapping
 * a row stores that rate and its position and opens a context menu. The menu can delete the rate
 * and reload the list, or, for admin users, pass the rate to the hosting activity for a Dropbox
 * request. That second action uses parentActivity, which is set only in onResume.
 */
package org.jalbevo.android.ui.currency;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.currency.models.CurrencyExchangeRate;

public class CurrencyExchangeRatesListFragment extends ListFragment {

	public CurrencyExchangeRatesAdapter currencyExchangeRatesAdapter = null;
	public List<CurrencyExchangeRate> currencyExchangeRatesList = null;
	/**
	 * Set by onListItemClick and cleared after a delete; the context menu adds items and handles
	 * them only while this is non-null.
	 */
	private CurrencyExchangeRate selectedCurrencyExchangeRate = null;
	/**
	 * Row position of the selected rate, handed to the activity together with the rate for the
	 * upload action.
	 */
	private int selectedCurrencyExchangeRateIndex = 0;
	private CurrencyExchangeRatesActivity parentActivity = null;

	/**
	 * Read on each rebind, so a new value shows only after the next call to
	 * bindListAdapterAndRefreshList.
	 */
	public int ratesEffectiveYear = 0;
	
	private String decimalPoint = "";
	private DecimalFormat decimalFormat = null;
	/**
	 * Abbreviated weekday, day, abbreviated month and four-digit year, with names in the device's
	 * default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		decimalPoint = getString(R.string.number_decimal_point);
		// Any decimal point other than a comma keeps the default locale symbols. A comma forces
		// '.' grouping and ',' decimals, so 1234.5 prints as 1.234,5. The pattern always shows one
		// to four fraction digits, so 3 becomes 3,0 and 3.24567 rounds to 3,2457.
		if (!",".equals(decimalPoint)) {
			decimalFormat = new DecimalFormat("#,##0.0###");
		} else {
			DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
			dfSymbols.setGroupingSeparator('.');
			dfSymbols.setDecimalSeparator(',');
			decimalFormat = new DecimalFormat("#,##0.0###", dfSymbols);			
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreate because getListView needs the fragment's content view,
		// which exists by now.
		bindListAdapterAndRefreshList();
	}

	@Override
	public void onResume() {
		// keep a reference to the hosting activity for the context menu actions
		parentActivity = (CurrencyExchangeRatesActivity) getActivity();

		super.onResume();
	}

	/*
	 * (re)binds the listAdapter to this listView and reloads the exchange
	 * rates for ratesEffectiveYear
	 */
	public void bindListAdapterAndRefreshList() {
		ListView lv = getListView();

		// The old adapter is invalidated and detached before a new one replaces it, so the list
		// stops drawing rows from the previous data.
		if (currencyExchangeRatesAdapter != null) {
			currencyExchangeRatesAdapter.notifyDataSetInvalidated();
			setListAdapter(null);
		}

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setDivider(getResources().getDrawable(R.drawable.list_divider));
		lv.setDividerHeight(1);

		// register context menu
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (selectedCurrencyExchangeRate != null) {
					menu.setHeaderTitle(getResources().getText(R.string.currency_exchange_rates_context_menu_title));
					menu.add(0, 0, 0, getResources().getText(R.string.currency_exchange_rates_context_menu_delete));
					
					if (NC.isAdminUser()) {
						menu.add(0, 1, 0, getResources().getText(R.string.currency_exchange_rates_context_menu_upload_to_dropbox));
					}
				}
			}
		});

		currencyExchangeRatesList = NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(ratesEffectiveYear);
		// A null fetch becomes an empty list, so the adapter and the row lookups in
		// onListItemClick always have a list to work on.
		if (currencyExchangeRatesList == null) {
			currencyExchangeRatesList = new ArrayList<CurrencyExchangeRate>();
		}

		currencyExchangeRatesAdapter = new CurrencyExchangeRatesAdapter(getActivity(), currencyExchangeRatesList);
		setListAdapter(currencyExchangeRatesAdapter);
		currencyExchangeRatesAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;

		// With nothing selected the method returns false and leaves the item for other handlers.
		if (selectedCurrencyExchangeRate != null) {
			switch (item.getItemId()) {
			case 0:
				// The list reloads only when the delete succeeds, but the selection is cleared
				// either way.
				if (NC.wpDB.deleteCurrencyExchangeRate(selectedCurrencyExchangeRate.id)) {
					bindListAdapterAndRefreshList();
				}
				isHandled = true;
				
				selectedCurrencyExchangeRateIndex = 0;
				selectedCurrencyExchangeRate = null;
				
				break;
			case 1:
				// The activity receives the selection before the Dropbox request is processed.
				parentActivity.setCurrentCurrencyExchangeRate(selectedCurrencyExchangeRate, selectedCurrencyExchangeRateIndex);
				parentActivity.processDropboxRequest(CurrencyExchangeRatesActivity.REQUEST_LINK_TO_DBX);
				isHandled = true;
				break;
			// Any other item id is still reported as handled while a rate is selected.
			default:
				isHandled = true;
				break;
			}
		}

		return isHandled;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Marks the row in single-choice mode, then opens the context menu on a plain tap instead
		// of a long press.
		l.setItemChecked(position, true);
		selectedCurrencyExchangeRate = currencyExchangeRatesAdapter.getItem(position);
		selectedCurrencyExchangeRateIndex = position;
		getActivity().openContextMenu(v);
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);

	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// make sure the saved state is never empty
		if (outState.isEmpty()) {
		    outState.putBoolean("bug_19917_fix", true);
		}

		super.onSaveInstanceState(outState);
	}

	
	
	/**
	 * Caches the three TextViews of a row so that recycled rows skip the findViewById lookups; it
	 * is stored as the row view's tag.
	 */
	private class CurrencyExchangeRateViewHolder {
		
		public TextView effectiveDateView = null;
		public TextView purchaseRateView = null;
		public TextView saleRateView = null;
				
		public CurrencyExchangeRateViewHolder(View rowView) {
			this.effectiveDateView = (TextView) rowView.findViewById(R.id.textFecha);
			this.purchaseRateView = (TextView) rowView.findViewById(R.id.textCompra);
			this.saleRateView = (TextView) rowView.findViewById(R.id.textVenta);
		}

	}
	
	
	
	public class CurrencyExchangeRatesAdapter extends ArrayAdapter<CurrencyExchangeRate> {

		private int listRowColor = 0;
		private int redColor = 0;
		
		public CurrencyExchangeRatesAdapter(Context context, List<CurrencyExchangeRate> currencyExchangeRatesList) {
			// Given R.id.textFecha, ArrayAdapter first fills that TextView with the item's
			// toString(); getView then overwrites it with the formatted date.
			super(context, R.layout.currency_exchange_rate_row, R.id.textFecha, currencyExchangeRatesList);
			
			listRowColor = getResources().getColor(R.color.listrow_color);
			redColor = getResources().getColor(R.color.alert_red);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			View rowView = super.getView(position, convertView, parent);

			CurrencyExchangeRate currencyExchangeRate = getItem(position);

			// A recycled row already carries its holder in the tag, and a new row gets one created
			// and attached.
			CurrencyExchangeRateViewHolder viewHolder = (CurrencyExchangeRateViewHolder) rowView.getTag();

			if (viewHolder == null) {
				viewHolder = new CurrencyExchangeRateViewHolder(rowView);
				rowView.setTag(viewHolder);
			}
			
			viewHolder.saleRateView.setText( formatCurrencyExchangeRate( currencyExchangeRate.saleRate.doubleValue() ) );
			viewHolder.purchaseRateView.setText( formatCurrencyExchangeRate( currencyExchangeRate.purchaseRate.doubleValue() ) );
			// Stored months are 1-based while GregorianCalendar's are 0-based, so a stored 1
			// becomes 0, which is January.
			viewHolder.effectiveDateView.setText( formatDate(currencyExchangeRate.effectiveYear, currencyExchangeRate.effectiveMonth - 1, currencyExchangeRate.effectiveDay ) );
			
			if ( NC.isAdminUser() ) {
				// For admin users, a date with uploadTime 0 is shown in red and any other date in
				// the normal row colour.
				if (currencyExchangeRate.uploadTime == 0) {
					viewHolder.effectiveDateView.setTextColor(redColor);
				} else {
					viewHolder.effectiveDateView.setTextColor(listRowColor);
				}
			}
			
			return rowView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	
	private String formatDate(int year, int month0, int day) {
		GregorianCalendar dateToFormat = new GregorianCalendar(year, month0, day);
		return dateFormat.format( dateToFormat.getTime() );
	}
	
	private String formatCurrencyExchangeRate(Double rate) {
		return decimalFormat.format(rate);
	}

	
}
