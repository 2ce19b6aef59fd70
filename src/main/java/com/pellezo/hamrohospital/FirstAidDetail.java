/*
 * Shows one first-aid entry, a title and its steps taken from the launching intent's extras, in a
 * card that slides in from the bottom.
 */
package com.pellezo.hamrohospital;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class FirstAidDetail extends AppCompatActivity implements View.OnClickListener {

	private Button btnOk;
	private ImageButton btnClose;
	private CardView note;
	private TextView name, steps;
	private Animation animPopup,animPopout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_aid_details);

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnClose = (ImageButton) findViewById(R.id.btn_close);
		note = (CardView) findViewById(R.id.note);
		name = (TextView) findViewById(R.id.name);
		steps = (TextView) findViewById(R.id.steps);
		animPopup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
		animPopout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);

		// The activity must be started with an extras bundle. A missing key yields null, which
		// shows as empty text.
		name.setText(getIntent().getExtras().getString("title"));
		steps.setText(getIntent().getExtras().getString("steps"));

		note.startAnimation(animPopup);

		btnOk.setOnClickListener(this);
		btnClose.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_no_item, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		int id = item.getItemId();

		// Only the home button is handled here; it closes the screen the same way OK does.
		if (id == android.R.id.home) {
			finish();
			status = true;
		} else {
			status = super.onOptionsItemSelected(item);
		}

		return status;
	}

	@Override
	public void onClick(View v) {
		// Close plays the slide-out animation and hides the card but leaves the activity open; OK
		// ends the activity.
		switch (v.getId()) {
			case R.id.btn_close:
				note.startAnimation(animPopout);
				note.setVisibility(View.GONE);
				break;
			case R.id.btn_ok:
				finish();
				break;
		}
	}

}
