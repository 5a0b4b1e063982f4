/*
 * Sets up the process-wide statics that other classes read, then builds the three sections from
 * their layouts and shows the search one. A menu choice swaps the content view to another section
 * and resumes it. Back and activity resume are forwarded to whichever section is current, so
 * currentSection must be set before either can run.
 */
package com.melretec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.melretec.sections.AboutSection;
import com.melretec.sections.FeedbackSection;
import com.melretec.sections.SearchSection;
import com.melretec.sections.Section;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The start. The static fields are read across cards, sections, views and helpers, so they are set
 * before anything is inflated.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * These statics are written only in onCreate. Reading them earlier gives null, and a new
	 * activity overwrites them.
	 */
	public static Context context;
	public static AssetManager assetManager;
	public static Resources resources;
	public static String packageName;
	public static PackageInfo packageInfo;
	public static LayoutInflater layoutInflater;
	public static Display display;
	public static InputMethodManager inputMethodManager;
	public static FragmentManager supportFragmentManager;
	public static SharedPreferences searchSectionSettings;
	public static NumberFormat numberFormat;
	public static Typeface fontOpenSansSemibold;
	public static Typeface fontOpenSansBold;
	public static Typeface fontMuseoSlab500;
	public static Typeface fontMuseoSlab700;

	private SearchSection searchSection;
	private Section feedbackSection;
	private Section aboutSection;
	private Section currentSection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		assetManager = getAssets();
		resources = getResources();
		packageName = getPackageName();
		// If the lookup fails, the trace is printed and packageInfo keeps its previous value,
		// which is null on a first start.
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		layoutInflater = getLayoutInflater();
		display = getWindowManager().getDefaultDisplay();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		supportFragmentManager = getSupportFragmentManager();
		// One private preferences file shared by the sections; the tests read its totalQueries and
		// email keys.
		searchSectionSettings = getSharedPreferences("searchSection", Context.MODE_PRIVATE);
		// Whole US dollars, e.g. "$369".
		numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(0);
		fontOpenSansSemibold = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Semibold.ttf");
		fontOpenSansBold = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Bold.ttf");
		fontMuseoSlab500 = Typeface.createFromAsset(assetManager, "fonts/MuseoSlab-500.ttf");
		fontMuseoSlab700 = Typeface.createFromAsset(assetManager, "fonts/MuseoSlab-700.ttf");

		// Each section's view is inflated without a parent, so its root gets full-screen params
		// only once setContentView shows it.
		searchSection = new SearchSection(layoutInflater.inflate(R.layout.search, null));
		feedbackSection = new FeedbackSection(layoutInflater.inflate(R.layout.feedback, null));
		aboutSection = new AboutSection(layoutInflater.inflate(R.layout.about, null));
		// showSection sets currentSection, which onResume and onBackPressed use right after
		// onCreate.
		showSection(searchSection);
	}

	private void showSection(Section section) {
		currentSection = section;
		setContentView(section.getView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sections, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Section section;
		if (item.getItemId() == R.id.menuSearch) {
			// Choosing Search off its landing page goes back to the deals.
			if (!searchSection.showingLandingPage()) {
				searchSection.reset();
			}
			section = searchSection;
		} else if (item.getItemId() == R.id.menuFeedback) {
			section = feedbackSection;
		} else if (item.getItemId() == R.id.menuAbout) {
			section = aboutSection;
		} else {
			return super.onOptionsItemSelected(item);
		}
		showSection(section);
		// The section is resumed after it becomes the content view, so it works on the view that
		// is now on screen.
		section.onResume();
		return true;
	}

	@Override
	public void onBackPressed() {
		// A section returns true when it handled Back itself. Otherwise the default Back finishes
		// the activity, as the tests check on the landing and About pages.
		if (!currentSection.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentSection.onResume();
	}
}
