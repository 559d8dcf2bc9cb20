/*
 * Full-screen activity that draws a tracker graph into its main container. onCreate starts a
 * worker thread running its own Looper and waits until that thread's Handler exists. onStart then
 * hands that worker handler and a main-thread Handler to showTrackerGraph, which builds the graph
 * view on the worker and posts the view swap back to the main thread. onDestroy ends the worker
 * looper, and showGraphData is a static variant that builds a bare chart layout from GraphData
 * series the same way.
 */
package com.valtalio.goalist.graphs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.checklist.Category;

import java.util.Map;

public class GraphFullscreen extends AppCompatActivity {
	
	private Intent lastIntent;
	private String action;
	private Bundle extras;
	private LinearLayout mainContainer;
	
	/**
	 * volatile because the worker thread writes it while onCreate's wait loop on the main thread
	 * reads it.
	 */
	private volatile Handler nonUiHandler;
	private Handler mainHandler;
	private Context appContext;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.applyThemeToActivity(this);
		super.onCreate(savedInstanceState);
		getApplicationContext();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.graph_fullscreen);

		mainContainer = (LinearLayout) findViewById(R.id.main_container);

		appContext = this;

		// The worker prepares a Looper, creates its Handler bound to that looper, then blocks in
		// loop() processing posted work until the looper quits.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					Looper.prepare();
					
					nonUiHandler = new Handler();
					
					Looper.loop();
					
				} 
				catch (Throwable t) {
					AppUtils.logError(appContext, "e", "NonUI looper error:", t);
				}
			}
		});
		t.start();
		// onStart posts the loading view and then the graph to this looper, in that order.
		while (nonUiHandler == null && t.isAlive()) Thread.yield();
		
		// Created on the main thread, so runnables posted through it run there and may touch
		// views.
		mainHandler = new Handler();
		
		handleIntent(getIntent(), "onCreate");
	}
	
	@Override
	protected void onDestroy() {
		if (nonUiHandler != null) {
			// quitSafely lets already due messages finish, then loop() returns and the worker
			// thread ends.
			nonUiHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		extras = intent.getExtras();
		
		handleIntent(intent, "onNewIntent");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so returning to the activity rebuilds the graph.
		showTrackerGraph(
			appContext,
			nonUiHandler,
			mainHandler, 
			mainContainer,
			15
		);
	}
	
	
	/**
	 * Stores the intent and its action, recording a missing action as the text "null", then reads
	 * extras for the two known actions.
	 */
	public void handleIntent(Intent i, String invoker) {
		
		if (i==null) {
			AppUtils.logWithTag("e", "intent==null");
			return;
		} else {
			lastIntent = i;
		}
		
		action = i.getAction();
		
		if (action==null) {
			action = "null";
		}
		
		Bundle extras = i.getExtras();
		
		if ("com.valtalio.goalist.widgets.WidgetCommon.TASK_TAPPED".equals(action)) {
			
			if (extras != null) {				
				String date = extras.getString("date"); // may be null				
				Object checklistIdObj = extras.get("user_query");
				checklistIdObj.toString();
			}
			
		} else if ("NOTIF_EVERYN_MULTI".equals(action)) {
			if (extras != null) {
				// no action is taken for this notification
			}
		}
	}
	
	
	
	/**
	 * Shows the loading view, then on the worker builds the card through AppUtils.buildGraphCard;
	 * only when its tracker and view are both present is the container's content replaced with the
	 * graph via mainHandler, otherwise the reason is logged.
	 */
	public static void showTrackerGraph( 
			final Context ctx, final Handler nonUiHandler, 
			final Handler mainHandler, final LinearLayout container,
			final int trackerId ) {
		
		GoalCard.showGraphLoading(ctx, nonUiHandler, mainHandler, container);
		
		AppUtils.postRunnable(ctx, nonUiHandler, new Runnable() {
			
			@Override
			public void run() {
				Category trackerData = AppUtils.buildGraphCard(
						ctx, trackerId, -1, 2, false, false
				);
				
				if (trackerData != null) {
					if (trackerData.getTracker() == null) {
						AppUtils.logMessage(ctx, "e", "tracker == null");
					} else {
						final View graph = trackerData.getView();
						if (graph == null) {
							AppUtils.logMessage(ctx, "e", "graph == null");
						} else {
							AppUtils.logMessage(ctx, "w", "graph NOT null !!!");
							AppUtils.logError(
									"checkTracker mTracker != null" );

							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									container.removeAllViews();
									container.addView(graph);
								}
							});
						}
					}
				} else {
					AppUtils.logMessage(ctx, "e", "trackerData == null");
				}
			}
		}, false, true);
		
	}


	/**
	 * Does nothing for a null container; ctx is cast to Activity below, so it must be an Activity.
	 */
	public static void showGraphData (
		final Context ctx,
		final Handler nonUiHandler,
		final Handler mainHandler,
		final LinearLayout container,
		final int trackerId, final int graphStyle
	) {
		if (container == null) {
			return;
		}

		GoalCard.showGraphLoading(ctx, nonUiHandler, mainHandler, container);

		AppUtils.postRunnable(
				ctx, nonUiHandler, new Runnable() {

					@Override
					public void run() {
						final LinearLayout layout = (LinearLayout) AppUtils.inflateLayout(
								ctx, null, R.layout.graph_bare
						);

						GoalistDatabase mDb = GoalistDatabase
								.getInstance(ctx);

						// Returning here leaves whatever showGraphLoading put in the container.
						if (mDb == null || !mDb.isDatabaseOpen()) {
							return;
						}


						IconSet res = IconSet.forTheme(ctx, AppUtils.getThemeId(ctx));
						String todayKey = DateTimeUtils.getTodayKey(ctx);
						// The end date is today's key offset by minus graphStyle, e.g. graphStyle
						// 7 passes -7.
						String dateEnd = DateTimeUtils.formatDateOffset(ctx, todayKey, graphStyle * (-1));
						Map<String, GraphData> dataPointsMap = AppUtils.buildGraphData(
								ctx, mDb, res, trackerId, dateEnd,
								graphStyle, 1,
								0, 0, 0, 0
						);

						if (dataPointsMap == null) {
							AppUtils.logWithTag("e", "Returning: dataPointsMap = null");
							return;
						}

						final GraphData dataPoints = dataPointsMap.get("dataPoints");
						final GraphData missingDataPoints = dataPointsMap.get("missingDataPoints");

						((Activity) ctx).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ChartUtils.buildChartLayout(ctx,
										null,
										(LinearLayout) layout.findViewById(R.id.graph_container),
										dataPoints, missingDataPoints);
							}
						});

						// runOnUiThread called from this worker posts to the main queue, and with
						// mainHandler on the main looper this post queues after it, so the chart
						// is filled before the layout is attached.
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								container.removeAllViews();
								container.addView(layout);
							}
						});
					}
				}, false, true
		);
	}

	public static void onNoGraph(
			Context ctx, final Handler nonUiHandler,
			final Handler mainHandler, final LinearLayout container,
			int trackerId, int graphStyle) {
	}

	

}
