package com.selderex.mobibrevet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.AdsHelper;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.GlobalPreferences;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.model.Trophy;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends FragmentActivity {

	private Handler handler;
	
	private Runnable trophyTimer1;
	private Runnable trophyTimer2;
	private Trophy trophy1;
	private Trophy trophy2;
	
	private boolean useAdsSplashScreen;
	private boolean adsDisplayed;

	private Date previousLaunchDate;
	private boolean needDataReset;
	
	private final static String LOG_TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// si savedInstanceState n'est pas null, l'application a été relancée
		// après un kill : on repasse par le splash screen
		if (savedInstanceState == null) {
			Log.v(LOG_TAG, "onCreate: savedInstanceState null");
		} else {
			Log.v(LOG_TAG, "onCreate: savedInstanceState not null");
			
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

		setContentView(R.layout.activity_main);

		// taille de la poignée du menu de bas d'appli (nécessaire pour calculer
		// les padding/margin dans la méthode buildmainUI
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decoding at density 160 makes the puller height independent of the device density.
		// buildMainUI uses it for the center padding and the bottom bar height.
		o.inTargetDensity = 160;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_puller, o);
		SessionSave.getInstance().setMenuBarPullerHeight(bmp.getHeight());

		handler = new Handler();
		initTimedTrophies();
		
		useAdsSplashScreen = getResources().getBoolean(
				R.bool.use_ads_splash_screen);
		

		if (useAdsSplashScreen){
			// With no current ad image there is nothing to show, so the ad counts as already
			// displayed.
			adsDisplayed = AdsHelper.getInstance().getCurrentAdsImage() == null;
		}
		else
			adsDisplayed = false;
		
		needDataReset = getIntent().getBooleanExtra("needDataReset", false);
		
		buildMainUI();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean needSplashDisplayFirst = false;
		// A nextAdsDisplayTime of -1 means no ad is scheduled. Once that time is reached, the
		// splash screen is shown before the next ad.
		if (useAdsSplashScreen && adsDisplayed){
			long nextAdsDisplayTime = AdsHelper.getInstance().getNextAdsDisplayTime();
			if (nextAdsDisplayTime != -1 && System.currentTimeMillis() >= nextAdsDisplayTime){
				adsDisplayed = false;
				needSplashDisplayFirst = true;
			}
		}
		
		// Launch counters change only when no ad is pending. Otherwise the ad activity starts
		// first, and onResume runs again on return and counts the launch then.
		if (!useAdsSplashScreen || adsDisplayed){
			GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
			
			if (!globalPreferences.isLoaded()){
				globalPreferences.loadSettingsFromPreferences(this);
			}
			
			// incrémente le nombre de lancements de l'appli
			globalPreferences.setAppLaunch(globalPreferences.getAppLaunch() + 1);
			
			// MAJ du nombre d'ouvertures de l'appli pour la journée en cours
			Date now = GlobalPreferences.getCurrentDay();
			previousLaunchDate = globalPreferences.getLastLaunchDay();
			if (previousLaunchDate.compareTo(now) == 0) {
				// on a le même jour que lors du dernier lancement
				// => on incrémente le nombre
				globalPreferences.setNbLaunchByDay(globalPreferences.getNbLaunchByDay() + 1);
			} else {
				// on a un différent de la journée du dernier lancement
				// => on met à jour le jour du lancement, et le compteur passe à 1
				globalPreferences.setLastLaunchDay(now);
				globalPreferences.setNbLaunchByDay(1);
			}
			
			globalPreferences.saveSettingsInPreferences(this);
		}
		
		
		// ouvre l'affichage des ads/mag
		if (useAdsSplashScreen && !adsDisplayed) {
			Intent adsIntent;
			if (needSplashDisplayFirst) {
				adsIntent = new Intent(this, SplashActivity.class);
				adsIntent.putExtra("firstLaunch", false);
			} else {
				adsIntent = new Intent(this, AdsActivity.class);
			}

			startActivityForResult(adsIntent, 0);
		} else {
			// sinon on peut se préparer à débloquer les trophées
			if (needDataReset){
				AlertDialog.Builder dataResetAlertBuilder = new AlertDialog.Builder(
						this);
				dataResetAlertBuilder.setTitle(R.string.reset_alert_title);
				dataResetAlertBuilder
						.setMessage(R.string.reset_alert_after_upgrade);
				dataResetAlertBuilder.setCancelable(false);
				dataResetAlertBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
				AlertDialog dataResetAlert = dataResetAlertBuilder.create();
				dataResetAlert.show();
				// The message view exists only after show(), so the centering must come after it.
				TextView message = (TextView) dataResetAlert.findViewById(android.R.id.message);
				message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
				// This is cleared after the first display so later resumes of this instance do not
				// show the reset alert again.
				needDataReset = false;
			}
			checkTrophies();
		}

	}

	public void checkTrophies() {

		// Trophy 3 fires only on exactly the twentieth counted launch, and trophy 5 only on
		// exactly the fifth launch of the day.
		if (GlobalPreferences.getInstance().getAppLaunch() == 20) {
			TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY3_ID);
		}
		// previousLaunchDate still holds the day stored before onResume replaced it, so this
		// measures the gap since the previous launch. It is set only on the onResume path that
		// updates the counters, and that is the only path that calls this method.
		if (GlobalPreferences.getCurrentDay().getTime()
				- previousLaunchDate.getTime() >= 21 * 24 * 3600 * 1000) {
			TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY4_ID);
		}
		
		if (GlobalPreferences.getInstance().getNbLaunchByDay() == 5) {
			TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY5_ID);
		}

		
		long now;
		long from;
		long to;
		Calendar calendar = GregorianCalendar.getInstance();
		now = calendar.getTimeInMillis();
		// Clearing the fields down to the hour gives today's midnight. Later HOUR_OF_DAY sets keep
		// minutes and seconds at zero, so the windows are 00:00 to 03:00 and 06:00 to 08:00, both
		// ends inclusive.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);

		from = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 3);
		to = calendar.getTimeInMillis();
		if (now >= from && now <= to) {
			TrophiesDialogs.getInstance()
					.showUnlock(this, Constants.TROPHY6_ID);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 6);
			from = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR_OF_DAY, 8);
			to = calendar.getTimeInMillis();
			if (now >= from && now <= to) {
				TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY7_ID);
			}
		}
		
		// lance les timer pour les trophées à 20 et 40 minutes
		
		if (!trophy1.isUnlocked()) {
			handler.postDelayed(trophyTimer1, 20 * 60 * 1000);
		}
		if (!trophy2.isUnlocked()) {
			handler.postDelayed(trophyTimer2, 40 * 60 * 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A la fermeture des ads, si l'application est toujours en
		// avant-plan, on applique la transition de fermeture (fadeout)
		boolean isInForeground = data == null || data
				.getBooleanExtra("isInForeground", true);

		if (isInForeground) {
			// application toujours en avant-plan
			overridePendingTransition(R.anim.none, R.anim.fadeout);
		}

		// Same rule as in onCreate: the ad counts as displayed only when no ad image remains.
		adsDisplayed = AdsHelper.getInstance()
				.getCurrentAdsImage() == null;

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!trophy1.isUnlocked())
			handler.removeCallbacks(trophyTimer1);
		if (!trophy2.isUnlocked())
			handler.removeCallbacks(trophyTimer2);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	// surcharge l'action associée à la touche back
	@Override
	public void onBackPressed() {
		Log.v(LOG_TAG, "onBackPressed: BACK_ENABLED = " + AndroidUtils.BACK_ENABLED);
		// The fragment in the center container must implement CustomFragmentInterface for this
		// cast. Back presses are ignored while AndroidUtils.BACK_ENABLED is false.
		CustomFragmentInterface currentFragment = (CustomFragmentInterface) this
				.getSupportFragmentManager().findFragmentById(
						R.id.centerInnerLayout_id);
		try {
			if (AndroidUtils.BACK_ENABLED) {
				currentFragment.onBackPressed();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void initTimedTrophies() {
		// ajoute optionnellement les trophées 1 et 2 (20 mins et 40 mins à
		// l'appli)
		TrophiesTools trophiesTools = new TrophiesTools(this);
		trophy1 = trophiesTools.loadTrophyById(Constants.TROPHY1_ID);
		trophy2 = trophiesTools.loadTrophyById(Constants.TROPHY2_ID);
		trophiesTools.closeDatabase();
		
		if (!trophy1.isUnlocked()) {
			trophyTimer1 = new Runnable() {
				@Override
				public void run() {
					TrophiesDialogs.getInstance()
							.showUnlock(MainActivity.this, trophy1);
				}
			};
		}
		if (!trophy2.isUnlocked()) {
			trophyTimer2 = new Runnable() {
				@Override
				public void run() {
					TrophiesDialogs.getInstance()
							.showUnlock(MainActivity.this, trophy2);
				}
			};
		}
	}

	// construit dynamiquement l'UI principale une fois le layout du frame
	// principal calculé
	protected void buildMainUI() {

		// construction de l'UI du layout principal, lors du chargement de la
		// mainActivity
		final FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);

		ViewTreeObserver vto = mainFrame.getViewTreeObserver();
		final MainActivity activity = this;

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				Log.v(LOG_TAG, "onGlobalLayout");

				// The listener removes itself on its first call so the UI is built once; otherwise
				// every layout pass would add another set of layouts and fragments. The JELLY_BEAN
				// call is the renamed form of the older method.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mainFrame.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					mainFrame.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}

				// ajout du layout principal de l'appli, conteneur des layouts
				// supérieur et central
				LinearLayout mainLayout = new LinearLayout(activity);
				// Container ids must be set before the fragments are launched, because the
				// transactions target them by id. onBackPressed also finds the current fragment
				// through centerInnerLayout_id.
				mainLayout.setId(R.id.mainLayout_id);
				mainLayout.setOrientation(LinearLayout.VERTICAL);

				FragmentManager fragmentManager = MainActivity.this
						.getSupportFragmentManager();

				// ajout du layout supérieur de l'appli, qui contient le
				// fragment de la barre supérieure
				LinearLayout topInnerLayout = new LinearLayout(activity);

				LinearLayout.LayoutParams topBarParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, Constants.pxToDp(Constants.NAV_BAR_HEIGHT, activity));

				topInnerLayout.setId(R.id.topInnerLayout_id);

				mainLayout.addView(topInnerLayout, topBarParams);

				AndroidUtils.launchTopBarFragment(fragmentManager,
						topInnerLayout.getId());

				// ajout du layout "central" de l'appli, qui contient le
				// fragment principal
				LinearLayout centerInnerLayout = new LinearLayout(activity);

				LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Weight 1 gives the center all the height left under the top bar.
				centerParams.weight = 1f;

				centerInnerLayout.setId(R.id.centerInnerLayout_id);
				// Bottom padding equal to the puller height keeps content from being hidden under
				// the drawer's puller.
				centerInnerLayout
						.setPadding(
								0,
								0,
								0,
								Constants.pxToDp(
										SessionSave.getInstance()
												.getMenuBarPullerHeight(),
										activity));

				mainLayout.addView(centerInnerLayout, centerParams);

				AndroidUtils.launchMainFragment(fragmentManager, false, false,
						false);

				CustomSlidingDrawer bottomInnerLayout = (CustomSlidingDrawer) MainActivity.this
						.getLayoutInflater().inflate(
								R.layout.custom_sliding_view, null);

				// ajoute le fragment de la barre inférieure
				AndroidUtils.launchBottomBarFragment(fragmentManager,
						R.id.bottomMenuFragment);

				// ouvre le menu inférieur
				bottomInnerLayout.open();

				// ajoute le layout principal puis le menu inférieur au frame
				// principal de l'appli
				FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// The main layout is added before the drawer, so the drawer is drawn above it in
				// the FrameLayout.
				mainFrame.addView(mainLayout, mainLayoutParams);

				FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						Constants.pxToDp(
								SessionSave.getInstance()
										.getMenuBarPullerHeight() + Constants.TABBAR_HEIGHT,
								activity), Gravity.BOTTOM);
				mainFrame.addView(bottomInnerLayout, bottomBarParams);

			}
		});
	}

}
