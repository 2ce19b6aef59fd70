/*
 * Shows one news article with a header image, title, date and HTML body, all taken from
 * Constants.news_* static fields, which must be filled before this activity starts. The body is
 * loaded into a WebView with its img tags removed, at the text size saved under "txt_size". The
 * toolbar menu can share the article URL as plain text or pick a new text size, which is applied
 * at once and saved for the next article. The collapsing toolbar shows the title only while the
 * app bar is fully collapsed.
 */
package com.pellezo.hamrohospital;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.squareup.picasso.Picasso;

public class NewsDetail extends AppCompatActivity implements View.OnClickListener{
	private String tempDate, detail;
	private ImageView image;
	private TextView title, date;
	private Context context;
	private WebView content;
	private Toolbar toolbar;
	private SharedPreferences SP;
	private CollapsingToolbarLayout collapsingToolbar;
	private AppBarLayout appBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);

		context = this;

		SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);
		appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		date = (TextView) findViewById(R.id.date1);
		content = (WebView) findViewById(R.id.content);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A single space keeps the expanded header's title blank; the offset listener below swaps
        // in the real title when the bar collapses.
        collapsingToolbar.setTitle(" ");
        //set the color of the collapsed toolbar
        collapsingToolbar.setContentScrimColor(ContextCompat.getColor(context, R.color.colorPrimary));

		//loading image in a background thread
        Picasso.with(this)
                .load(Constants.news_image)
                .into(image);

		// Applied before loadData so the article first appears at the saved size; a missing or
		// unknown value leaves the WebView's default size.
		setTxtSize(SP.getString("txt_size", ""));

		detail = Constants.news_content;
		// The lazy pattern removes each tag from "<img" to the nearest ">", so "<p>a<img
		// src=x>b</p>" becomes "<p>ab</p>".
		detail = detail.replaceAll("<img.+?>", "");

		tempDate = String.valueOf(Html.fromHtml(Constants.news_date));
		// Html.fromHtml turns the date markup into plain text, then the last five characters are
		// dropped; a 20-character result keeps 15, and anything shorter than 5 characters makes
		// substring throw.
		tempDate = tempDate.substring(0, tempDate.length() - 5);

		title.setText(Constants.news_title);
		date.setText(tempDate);
		content.loadData(detail, "text/html; charset=utf-8", "UTF-8");

		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean isShow = false;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The total scroll range is read once, on the first callback, and cached.
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				// verticalOffset runs from 0 down to minus the range, so the sum is 0 only when
				// fully collapsed; with a range of 400, an offset of -400 shows the title. isShow
				// makes the title reset to blank only once per expansion.
				if (scrollRange + verticalOffset == 0) {
					isShow = true;
					collapsingToolbar.setTitle(Constants.news_title);
				} else if(isShow) {
					isShow = false;
					collapsingToolbar.setTitle(" ");
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_news, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_share:
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// Shares only the article URL, as plain text, through the system chooser.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, Constants.news_url);
				startActivity(Intent.createChooser(sharingIntent, "Share Image"));
				return true;
			case R.id.action_txtsize:
				// The popup is anchored to the toolbar item's view, so it opens below the
				// text-size button.
				PopupMenu popup = new PopupMenu(NewsDetail.this, findViewById(R.id.action_txtsize));
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						WebSettings webViewSettings = content.getSettings();
						SharedPreferences.Editor editit = SP.edit();
						switch (id) {
							case R.id.txt_small:
								webViewSettings.setTextSize(WebSettings.TextSize.SMALLER);
								editit.putString("txt_size", "sml");
								break;
							case R.id.txt_normal:
								webViewSettings.setTextSize(WebSettings.TextSize.NORMAL);
								editit.putString("txt_size", "nrm");
								break;
							case R.id.txt_big:
								webViewSettings.setTextSize(WebSettings.TextSize.LARGER);
								editit.putString("txt_size", "lrg");
								break;
							case R.id.txt_huge:
								webViewSettings.setTextSize(WebSettings.TextSize.LARGEST);
								editit.putString("txt_size", "huge");
								break;
						}
						// Each choice applies to the open WebView and stores the same code that
						// setTxtSize reads in onCreate; apply writes in the background.
						editit.apply();
						return true;
					}
				});
				popup.inflate(R.menu.txtsize_popup);
				popup.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps the stored codes "sml", "nrm", "lrg" and "huge" to SMALLER, NORMAL, LARGER and LARGEST;
	 * any other value leaves the size unchanged.
	 */
	private void setTxtSize(String txt_size) {
		WebSettings webViewSettings = content.getSettings();
		if (txt_size.equals("sml")) {
			webViewSettings.setTextSize(WebSettings.TextSize.SMALLER);
		}
		if (txt_size.equals("nrm")) {
			webViewSettings.setTextSize(WebSettings.TextSize.NORMAL);
		}
		if (txt_size.equals("lrg")) {
			webViewSettings.setTextSize(WebSettings.TextSize.LARGER);
		}
		if (txt_size.equals("huge")) {
			webViewSettings.setTextSize(WebSettings.TextSize.LARGEST);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}
}
