package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.DatabaseHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class Modules extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.DialogListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected static String boostExpiry;
	private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();
	private static int lastShownId = 0;
	public static int launchFlags = 0;
	public static final int[] availableLevelIds;
	public static final int[] allModuleIds;
	public static final int[] level2ModuleIds;
	public static int[] allModuleIds2;

	protected Activity activity;

	protected Handler mainHandler;
	protected Handler backgroundHandler;

	public DatabaseHelper appState;
	public ScrollView scrollView;
	public int themeId;
	public int destinationId = -1;
	public byte destination = 100;

	protected int focusModuleId;
	protected String caller;
	public Context context;
	public Context appContext;

	public Intent launchIntent;
	protected String lastCallerName;

	public IconSet iconSet;
	protected int lastSelectedSection;

	private Bundle savedState;
	private BillingShop billingHelper;
	public FlexibleDialog dialog;
	public FlexibleDialog donateDialog;
	public FlexibleDialog supportDialog;
	public FlexibleDialog voterIdDialog;

	public boolean freeExpanded = true;
	private LinearLayout levelRowB;
	private LinearLayout levelRowA;
	private LinearLayout bottomLayout;
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	public LinearLayout buttonContainer;
	public Button donateButton;

	public void showLevelsInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				addAvailableLevels(headerLayout, availableLevelIds, new int[] {focusModuleId},0,false);
			}
		}).start();
	}

	private static class IntTriple {
		public IntTriple(int first, int second, int third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public int first;
		public int second;
		public int third;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper!=null && requestCode == billingHelper.getRequestCode()) {
			FlexibleDialog.dismissSafely(dialog);
			dialog = null;
		}
		if (BillingShop.isShopReady(context, billingHelper, dialog)) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout dl = findViewById(R.id.drawer);
		if (dl != null) {
			if (dl.C(GravityCompat.START)) {
				dl.d(GravityCompat.START);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.level_1_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{1}, false);
		}
		if (vid == R.id.level_2_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{2}, false);
		}

		if (vid == R.id.level_3_click) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			showSupportInfo(new int[]{3}, false);
		}

		if (vid == R.id.donate_1_time) {
			showOneTimeSupportOptions("button under levels");
		}
		if (vid == R.id.upgrade) {
			showUpgradeOptions("button under levels");
		}

		if (vid == R.id.support_1) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.w1();
			if (mapLevelIdsSubscribed.get(100) && BillingShop.isLevelActive(context,100)) {
				AppUtils.logWithTag("e", "mMapLevelIDsSubscribed.get(Shop.SUPPORT_1_ID)=" + mapLevelIdsSubscribed.get(100) + ", Shop.hasPaidSubscriptionID(mActCtx, Shop.SUPPORT_1_ID)="+
						BillingShop.isLevelActive(context,100));
				showUnsubscribeDialog();
			} else {
				lastShownId = 0;
				loadModule(100);
			}
		}
		if (vid == R.id.support_2) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.w1();
			if (mapLevelIdsSubscribed.get(200) && BillingShop.isLevelActive(context,200)) {
				showUnsubscribeDialog();
			} else {
				lastShownId = 0;
				loadModule(200);
			}
		}
		if (vid == R.id.support_3) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.w1();
			if (mapLevelIdsSubscribed.get(300) && BillingShop.isLevelActive(context,300)) {
				showUnsubscribeDialog();
			} else {
				lastShownId = 0;
				loadModule(300);
			}
		}

		if (vid == R.id.support_1_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.w1();
			lastShownId = 0;
			loadModule(106);
		}
		if (vid == R.id.support_1_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.w1();
			lastShownId = 0;
			loadModule(112);
		}

		if (vid == R.id.support_2_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.w1();
			lastShownId = 0;
			loadModule(206);
		}
		if (vid == R.id.support_2_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null)supportDialog.w1();
			lastShownId = 0;
			loadModule(212);
		}

		if (vid == R.id.support_3_6m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.w1();
			lastShownId = 0;
			loadModule(306);
		}
		if (vid == R.id.support_3_12m) {
			dialog = BillingShop.showConnectingDialog(context, dialog);
			if (supportDialog!=null) supportDialog.w1();
			lastShownId = 0;
			loadModule(312);
		}
		if (vid == R.id.btn_register) {
			showRegisterVoterDialog(null, null, null);
		}
		if (vid == R.id.voting_sys_info) {
			AppUtils.openLinkInBrowser(context, getString(R.string.link_voting_system));
		}
		if (vid == R.id.load_voting_results) {
			loadVotingData(true);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		activity = this;
		context = this;

		AppUtils.applyLocale(Modules.this);
		AppUtils.applyTheme(this, themeId = AppUtils.applyThemeToActivity(this));
		iconSet = IconSet.forTheme(context, themeId);

		// worker thread with its own looper for background tasks
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					backgroundHandler = new Handler();
					Looper.loop();
				} catch (Throwable t) {
					AppUtils.logMessage(context, "e", "NonUI looper error:", t);
				}
			}
		}).start();

		launchIntent = getIntent();
		mainHandler = new Handler();

		savedState = getIntent().getExtras();
		restoreState(savedState);

		setContentView(R.layout.modules);

		buttonContainer = findViewById(R.id.outer);
		AppUtils.showGoalMenuDialog(context, I(), iconSet, destination, destinationId);

		if (appState == null || !appState.isDatabaseOpen()) {
			appState = DatabaseHelper.getInstance(appContext);
		}
		handleIntent(getIntent());
		scrollView = findViewById(R.id.scroll_view);

		levelRowB = findViewById(R.id.container);
		levelRowA = findViewById(R.id.voting_results_container);
		donateButton = findViewById(R.id.load_voting_results);
		if (donateButton!=null) donateButton.setOnClickListener(this);
		donateDialog = DialogFactory.createWaitDialog(context, null, false);
	if (!AppUtils.isBlank(caller) &&
			(caller.startsWith(ActionType.CALLER_DONATE.name()))) {
		showOneTimeSupportOptions(caller);
	}
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppUtils.setupMenu(context, menu);
		menu.add(R.string.set_voter_id);
		menu.add(R.string.clear_voting_data);
		menu.add(R.string.check_subscriptions);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onDestroy() {
		AppUtils.logError("onDestroy start");
		if (billingHelper!=null) {
			billingHelper.dispose();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			backgroundHandler.getLooper().quit();
		} else {
			backgroundHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent!=null && !intent.hasExtra("destinationId")
				) {
			if (destination > 0) intent.putExtra("destination", destination);
			if (destinationId > 0) intent.putExtra("destinationId", destinationId);
		}
		savedState = launchIntent.getExtras();
		restoreState(intent.getExtras());

		AppUtils.showGoalMenuDialog(context, I(), iconSet, destination, destinationId);
		handleIntent(intent);


	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		String title = (String) item.getTitle();
		if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId)) return true;
		else if (title.equals(getString(R.string.set_voter_id))) {
			showVoterIdDialog();
		} else if (title.equals(getString(R.string.clear_voting_data))) {
			AppUtils.removePreferencesWithPrefix(context, "GVS_", true);
			AppUtils.showOkMessage(context);
		} else if (title.equals(getString(R.string.check_subscriptions))) {
			BillingShop.checkPromoState(context);
			if (!AppUtils.isNetworkConnected(context)) {
				DialogFactory.showOkMessage(context, R.string.enable_internet);
			} else {
				AppUtils.showToastLong(context, R.string.checking);
				checkSupportLevels(context, backgroundHandler);
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		AppUtils.logError("onPause start");
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scrollView != null && savedInstanceState != null) {
						if (savedInstanceState.containsKey("scrollViewPosition")) {
							scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
						}
					}
				}
			}, 300);

		} catch (Exception e) {
			AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		AppUtils.logError("onResume start");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putInt("scrollViewPosition", scrollView.getScrollY());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.startsWith("support_level_")) {
			readSupportLevel(context);
			refreshQuietly();
		}
	}

	@Override
	protected void onStart() {
		AppUtils.logError("onStart start");
		super.onStart();
		AppUtils.reportActivityStart2(context);
		if (appState == null || !appState.isDatabaseOpen()) {
			appState = DatabaseHelper.getInstance(appContext);
		}
		if (lastCallerName != null &&  lastCallerName.equals(caller) &&
			focusModuleId == lastSelectedSection) {
		} else {
			bottomLayout = null;
			startRefreshThread();
			lastCallerName = caller;
			lastSelectedSection = focusModuleId;
		}

		AppUtils.getPrefs(appContext).registerOnSharedPreferenceChangeListener(this);

		fetchVotingData(context, backgroundHandler, false, null, null);

	}

	@Override
	protected void onStop() {
		AppUtils.logError("onStop start");
		AppUtils.reportActivityStop2(context);
		super.onStop();
		AppUtils.getPrefs(appContext).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void refreshVotingResultsAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				addModuleViews(contentLayout, allModuleIds2, new int[] {focusModuleId},0,false,false, !canShowPromotion());
			}
		}).start();

	}


	public void showVoterIdDialog() {
		if (!AppUtils.showOkTitleMessage(context, null, true, false)) {
			return;
		}
		voterIdDialog = new FlexibleDialog(context);
		voterIdDialog.setArgument("title", getString(R.string.set_voter_id));
		voterIdDialog.setOption("textInput", "id");
		voterIdDialog.F1(w(), "setVoterId");
	}


	public void populateContainerAsync(final LinearLayout container) {
		if (container == null) {
			AppUtils.logWithTag("e","container==null");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				populateContainer(container);
			}
		}).start();
	}

	protected boolean hasSubscriptionForLevel(final int id) {
		if (id == 1) {
			if (mapLevelIdsSubscribed.get(100) ||
					mapLevelIdsSubscribed.get(106) ||
					mapLevelIdsSubscribed.get(112)) return true;
		} else if (id == 2) {
			if (mapLevelIdsSubscribed.get(200) ||
					mapLevelIdsSubscribed.get(206) ||
					mapLevelIdsSubscribed.get(212)) return true;

		} else if (id == 3) {
			if (mapLevelIdsSubscribed.get(300) ||
					mapLevelIdsSubscribed.get(306) ||
					mapLevelIdsSubscribed.get(312)) return true;

		}
		return false;
	}

}
