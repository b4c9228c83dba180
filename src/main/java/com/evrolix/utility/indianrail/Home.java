/*
 * Lets the user into the app only after the agreement is accepted, then serves as its hub.
 * onCreate sends the user to EULA and finishes unless the SETTINGS preference AGREEMENT_STATUS
 * holds exactly "Yes"; otherwise it wires ten buttons to onClick and opens the PNR database.
 * onResume binds the list to a fresh query of the PNR table each time, so numbers saved elsewhere
 * show up on return. A typed PNR and a tapped list row both reach PNRStatus through openPnrStatus,
 * with the number in the "pnr" extra.
 */
package com.evrolix.utility.indianrail;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * The launcher: sends the user to the EULA until it is accepted, takes a PNR, lists the saved
 * PNRs and opens every enquiry screen.
 */
public class Home extends ListActivity implements View.OnClickListener {
	private static final String SETTINGS = "SETTINGS";

	private EditText pnrBox;
	private DataHelper dataHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		// A missing value (null) fails this comparison like any other text, so a first start goes
		// to the EULA. finish() keeps Home off the back stack, and the return skips layout setup,
		// which leaves dataHelper null.
		if (!"Yes".equals(settings.getString("AGREEMENT_STATUS", null))) {
			startActivity(new Intent(this, EULA.class));
			finish();
			return;
		}
		setContentView(R.layout.main);
		pnrBox = (EditText) findViewById(R.id.pnrbox);
		int[] buttons = { R.id.Button01, R.id.mFT, R.id.Button02, R.id.menu_fareenq,
				R.id.menu_status, R.id.menu_arrdep, R.id.hs_sa, R.id.setHomeStation,
				R.id.Button03, R.id.mNTC };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		dataHelper = new DataHelper(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// PNRStatus saves each PNR it shows, so the list is read again whenever Home comes back.
		if (dataHelper != null) {
			Cursor pnrs = dataHelper.query(DataHelper.PNR_TABLE);
			// Handing the cursor to the activity ties its deactivation and requery to the
			// activity's lifecycle; each row's "pnr" column is shown in the pnr_row layout's
			// pnrtext view.
			startManagingCursor(pnrs);
			setListAdapter(new SimpleCursorAdapter(this, R.layout.pnr_row, pnrs,
					new String[] { "pnr" }, new int[] { R.id.pnrtext }));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataHelper != null) {
			dataHelper.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is a SimpleCursorAdapter, so the item at a position is its cursor already
		// moved to that row.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		openPnrStatus(c.getString(c.getColumnIndex("pnr")));
	}

	private void openPnrStatus(String pnr) {
		Intent i = new Intent(this, PNRStatus.class);
		i.putExtra("pnr", pnr);
		startActivity(i);
	}

	public void onClick(View v) {
		Class<?> screen = null;
		switch (v.getId()) {
		case R.id.Button01:
			String pnr = pnrBox.getText().toString().trim();
			// Only exactly ten digits pass after trimming. For example, " 4521836793 " opens
			// PNRStatus, while "452183679X" or "" shows the toast and starts nothing.
			if (pnr.matches("\\d{10}")) {
				openPnrStatus(pnr);
			} else {
				Toast.makeText(this, "Please enter a valid 10 digit PNR number",
						Toast.LENGTH_LONG).show();
			}
			// Returns instead of breaking so that the shared startActivity at the end never runs
			// for the PNR button.
			return;
		case R.id.mFT:
			screen = FindTrains.class;
			break;
		case R.id.Button02:
			screen = AdvSeatSearch.class;
			break;
		case R.id.menu_fareenq:
			screen = Fare.class;
			break;
		case R.id.menu_status:
			screen = Status.class;
			break;
		case R.id.menu_arrdep:
			screen = Direction.class;
			break;
		case R.id.hs_sa:
			screen = SeatAvailability.class;
			break;
		case R.id.setHomeStation:
			screen = Settings.class;
			break;
		case R.id.Button03:
			screen = SeatUpgrade.class;
			break;
		case R.id.mNTC:
			screen = VacantSeatForm.class;
			break;
		}
		startActivity(new Intent(this, screen));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, About.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
