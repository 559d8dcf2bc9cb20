package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Modules extends AppCompatActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, FlexibleDialog.Callback {
	protected static boolean staticFlag;
	/**
	 * This map is static, so every instance of the activity shares the same subscribed-level map.
	 */
	private static SparseBooleanArray mapLevelIdsSubscribed = new SparseBooleanArray();
	public static final int[] allModuleIds;
	public static final int[] otherModuleIds;
	public static int[] level0ModuleIds;
	public static int[] level1ModuleIds;
	public static int[] level2ModuleIds;
	public static int[] level3ModuleIds;
	public FlexibleDialog supportDialog;
	public FlexibleDialog registerDialog;
	protected int focusModuleId;
	protected String caller;
	public Intent launchIntent;
	public static int defaultDestinationId;
	public int destinationId=-1;
	public static int launchFlags;
	public Context context;
	protected Handler mainHandler;
	private LinearLayout headerLayout;
	public com.valtalio.goalist.IconSet iconSet;
	/**
	 * Filled with prices keyed by SKU string. showSupportLevelDialog shows no price for a SKU that
	 * is absent.
	 */
	protected Map<String, String> skuPrices = new HashMap<String, String>();
	public int currentLevel;


	private static int cachedIndex;

	public static void refreshSupporterCount(final Context context, Handler handler, final boolean ignoreResultsIfNoOutgoingConnection) {
		Runnable theRunnable = new Runnable() {
			@Override
			public void run() {
				if( AppUtils.isNetworkConnected(context)) {
					// When the caller asks for it, a connected but unreachable network counts as
					// offline. Nothing is fetched and nothing is logged.
					if(ignoreResultsIfNoOutgoingConnection) {
						// check if there is any outgoing connectivity
						if (!AppUtils.isNetworkAvailable(context,1)) {
							return;
						}
					}
					try {
						String theUrl = "http://www.app-server.example/app/nr_of_supporters.php";
						String readLine = AppUtils.fetchUrlContent(theUrl);
						if (AppUtils.isBlank(readLine)) return;
						// Text that is not a plain integer throws NumberFormatException. The catch
						// below logs it, and the stored count stays as it was.
						int nr = Integer.valueOf(readLine);
						// Zero is stored, but a negative value is dropped, so this path never
						// saves a negative supporter count.
						if (nr >= 0) {
							Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.NR_OF_SUPPORTERS.name(), nr);
						}
					} catch (Exception e) {
						AppUtils.logError("w", "refreshNrOfSupporters", e);
					}
				} else {
					AppUtils.logWithTag("e","Not online, returning");
					return;
				}
			}
		};
		// The fetch runs through postRunnable with the given handler, so the network call is not
		// made inline by the caller.
		AppUtils.postRunnable(context, handler, theRunnable, false, true);
	}
	public static void clearCachedIndex() {
		// -1 marks that no index is cached.
		cachedIndex = -1;
	}

	private boolean canShowPromotion() {
		// show promotion by default when there is no vote power
		boolean canShowPromotion = !Modules.hasVotePower(context);
		// Each rule below can only switch the promotion off, so adding a rule later in the method
		// cannot re-enable it.
		if(focusModuleId == R.integer.mod_themes_id &&
				(Modules.meetsModuleVersion(context,focusModuleId) ||
						AppUtils.isThemesUnlocked(context))) {
			canShowPromotion = false;
		}
		// ... but when caller is promo and module is enabled, then do not show.
		if(com.valtalio.goalist.auxiliary.ActionType.PROMOTION.name().equals(caller) && Modules.isLegacyModuleEnabled(context,focusModuleId)) {
			canShowPromotion = false;
		}
		return canShowPromotion;
	}

	private void startRefreshThread() {
		AppUtils.log("Caller="+caller+", focus="+focusModuleId);
 		(new Thread(new Runnable() {
                public void run() {
					setupExpanders();
                }
        })).start();
	}


	private void addModuleRow(final int viewIdx, final LinearLayout layout, final int imgResId, final int modNameResId, final int subTitleResId, final int modDescResId, final int buttonResId, final View.OnClickListener buttonListener) {
		// A negative index or a missing layout returns before anything is inflated.
		if (viewIdx < 0 || layout==null) return;
		final LinearLayout theView = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.module_core);
		if(theView==null) return;
		final LinearLayout inside = theView.findViewById(R.id.inside);

		// set icon
		ImageView imageView = theView.findViewById(R.id.icon);
		if(imageView!=null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(imgResId);
		}
		// button
		Button button = theView.findViewById(R.id.action);
		if(button!=null) {
			button.setText(AppUtils.getStringOrDefault(context,buttonResId,""));
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(buttonListener);
		}
		TextView modName = theView.findViewById(R.id.name);
		// show under name text
		TextView underName = theView.findViewById(R.id.under_name);
		if(underName!=null) {
			underName.setVisibility(View.VISIBLE);
			underName.setText(AppUtils.getStringOrDefault(context,subTitleResId,""));
		}
		// description
		TextView descr = theView.findViewById(R.id.description);
		if(descr!=null) {
			descr.setText(AppUtils.getStringOrDefault(context,modDescResId,""));;
		}

		// turn off "on off" switch
		ImageView onOff = theView.findViewById(R.id.on_off);
		if(onOff!=null) { onOff.setVisibility(View.GONE); }
		// hide vote button
		final Button btnVote = theView.findViewById(R.id.btn_vote);
		if(btnVote!=null) { btnVote.setVisibility(View.GONE); }
		// screenshot
		ImageView screenshot = theView.findViewById(R.id.screenshot);
		if(screenshot!=null) { screenshot.setVisibility(View.GONE); }
		// settings shortcut
		View settings = theView.findViewById(R.id.settings);
		if(settings!=null) { settings.setVisibility(View.GONE); }
		final ImageButton menu= theView.findViewById(R.id.menu);
		final LinearLayout details = theView.findViewById(R.id.details);
		// Handle "show more/less details"
		final boolean[] expanded = { false };
		final View.OnClickListener moreLessListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded[0] = !expanded[0];
				// This listener is only attached when details exists, so it never runs with a
				// missing details view.
				details.setVisibility(expanded[0]?View.VISIBLE:View.GONE);
			}
		};
		// set listener on buttons
		if(details!=null) {
			if(menu!=null) {
				menu.setOnClickListener(moreLessListener);
			}
			if(modName!=null) {
				modName.setText(AppUtils.getStringOrDefault(context,modNameResId,""));
				modName.setOnClickListener(moreLessListener);
			}
			// show or hide the details when creating the module
			if(expanded[0]) {
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
		}
		final int idArray2[] = {R.id.btn_forum_info,R.id.btn_forum_bug,R.id.btn_forum_impr};
		// hide the forum buttons
		for(int j=0;j<idArray2.length;j++) {
			View buttonView = theView.findViewById(idArray2[j]);
			if(buttonView!=null) {
				buttonView.setVisibility(View.GONE);
			}
		}
		// add new module row
		AppUtils.postRunnable(context,mainHandler,new Runnable() {
			@Override
			public void run() {
				AppUtils.addViewAt(layout,theView,viewIdx);
			}
		},true,true);
	}


	private static void saveVoterPowerLeft(Context context, int resId) {
		// The given int is stored as it is under the GVS_VOTER_POWER_LEFT key.
		Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.GVS_VOTER_POWER_LEFT.name(), resId);
	}
	private void addLevelRow(final int viewIdx, final LinearLayout layout, final int modIdResId, final boolean autoExpand) {
		AppUtils.log("viewIdx="+viewIdx+", modIdResId="+modIdResId);
		// This reads the integer value behind the resource id. Preference keys such as ModStatus_
		// and the vote count use this value, while the helper lookups take modIdResId.
		final int modId = getResources().getInteger(modIdResId);
		if(layout==null) return;
		// Any level state other than 1 counts as unconfirmed. That hides the on/off switch, shows
		// the vote button and shows the status line.
		final boolean unconfirmed = getLevelState(modIdResId) != 1;

		// create view
		final LinearLayout theView = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.module_core);
		if(theView==null) return;
		final LinearLayout inside = theView.findViewById(R.id.inside);
		// clicking on name shows the details
		TextView modName = theView.findViewById(R.id.name);
		// show under name text
		TextView underName = theView.findViewById(R.id.under_name);
		if(underName!=null && unconfirmed) {
			underName.setVisibility(View.VISIBLE);

			int nrOfSupporters = AppUtils.getIntPref(context,
					com.valtalio.goalist.auxiliary.PrefKey.NR_OF_SUPPORTERS.name());
			int localStatus = Conf.getInt2(context,"ModStatus_"+modId);
			int strResId = R.string.awaiting_votes;
			// When there are 45 or fewer supporters, the dev-support text replaces "awaiting
			// votes". A local status of 50, 60, 70 or 80 then overrides both. For example, 30
			// supporters with status 60 shows in_dev_coding. Any other status keeps the
			// supporter-based text.
			if(nrOfSupporters<=45) {
				strResId = R.string.awaiting_dev_supp;
			}
			if(localStatus==60) {
				strResId=R.string.in_dev_coding;
			} else if(localStatus==50) {
				strResId=R.string.in_dev_design;
			} else if(localStatus==70) {
				strResId=R.string.in_dev_testing;
			} else if(localStatus==80) {
				strResId=R.string.in_dev_rel_ready;
			}
			underName.setText(strResId);
		}
		// description
		TextView descr = theView.findViewById(R.id.description);
		if(descr!=null) {
			descr.setText(AppUtils.getStringOrDefault(context,getDescriptionResId(modIdResId),""));
		}
		cacheView(200,modId,theView);

		final View.OnClickListener theCommonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleModuleClick(v,modIdResId);
			}
		};
		inside.setOnClickListener(theCommonListener);
		// turn on "on off" switch if allowed, otherwise hide it
		ImageView onOff = theView.findViewById(R.id.on_off);
		if (onOff != null) {
			if(unconfirmed) {
				onOff.setVisibility(View.GONE);
			} else {
				onOff.setOnClickListener(theCommonListener);
			}
		}
		// display vote count if allowed
		final Button btnVote = theView.findViewById(R.id.btn_vote);
		if(btnVote!=null) {
			if(unconfirmed) {
				btnVote.setVisibility(View.VISIBLE);
				btnVote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleModuleClick(v,modIdResId);
					}
				});
			} else {
				btnVote.setVisibility(View.GONE);
			}
		}
		// screenshot
		ImageView screenshot = theView.findViewById(R.id.screenshot);
		if(screenshot!=null) {
			// 0 means the level has no screenshot, and the image view keeps its layout visibility.
			if(getScreenshotResId(modIdResId)!=0) {
				screenshot.setVisibility(View.VISIBLE);
				screenshot.setImageResource(getScreenshotResId(modIdResId));
			}
		}
		final int idArray2[] = {R.id.btn_forum_info,R.id.btn_forum_bug,R.id.btn_forum_impr};
		// handle forum buttons
		for(int j=0;j<idArray2.length;j++) {
			final int id = idArray2[j];
			View buttonView = theView.findViewById(id);
			if(buttonView!=null) {
				// set forum icons
				if(id==R.id.btn_forum_bug && currentLevel>=10) {
					int imgResIdA = AppUtils.getThemeResourceId(context,R.attr.ic_bug);
					ImageView btnForumBugIcon = theView.findViewById(R.id.btn_forum_bug_icon);
					btnForumBugIcon.setImageResource(imgResIdA);
				}

				// The info button is hidden when the level has no site address. Every other forum
				// button shares the common listener, which handles the click by the view passed to
				// it.
				if(id==R.id.btn_forum_info && (getSiteAddressResId(modIdResId)==0)) {
					buttonView.setVisibility(View.GONE);
				} else {
					buttonView.setOnClickListener(theCommonListener);
				}
			}
		}
		// settings shortcut
		View settings = theView.findViewById(R.id.settings);
		if(settings!=null) {
			// Only these modules get a settings shortcut. The list is matched against resource
			// ids, not their integer values.
			if(AppUtils.containsInt(new int[] { R.integer.mod_aa_id,
												R.integer.mod_mm_id,
												R.integer.mod_themes_id,
												R.integer.mod_monitoring_id,
												R.integer.mod_checklist_id,
												R.integer.mod_sn_id,
												R.integer.mod_auto_backup_id,
												R.integer.mod_task_widget_id,
												R.integer.mod_tts_id,
												R.integer.mod_day_themes_id },modIdResId)) {
				settings.setOnClickListener(theCommonListener);
				ImageView settings_icon = theView.findViewById(R.id.settings_icon);
				if(settings_icon!=null) { settings_icon.setImageResource(AppUtils.getThemeResourceId(context,R.attr.ic_settings_module)); }
			} else {
				settings.setVisibility(View.GONE);
			}
		}
		final ImageButton menu = theView.findViewById(R.id.menu);
		final LinearLayout details = theView.findViewById(R.id.details);
		// Handle "show more/less details"
		final boolean[] expanded = { autoExpand };
		final View.OnClickListener moreLessListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded[0] = !expanded[0];
				if (expanded[0]) {
					details.setVisibility(View.VISIBLE);
				} else {
					details.setVisibility(View.GONE);
				}
			}
		};
		// set listener on buttons
		if(details!=null) {
			if(menu!=null) {
				menu.setOnClickListener(moreLessListener);
			}
			if(modName!=null) {
				modName.setText(AppUtils.getStringOrDefault(context,getNameResId(modIdResId),""));
				modName.setOnClickListener(moreLessListener);
			}
			// show or hide the details when creating the level
			if(expanded[0]) {
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
		}

		// set module on/off status
		setModuleOnOff(modIdResId,null);

		// vote
		int moduleVotes = Conf.getInt2(context,com.valtalio.goalist.auxiliary.PrefKey.GVS_MODULE_VOTES.name()+modId);
		setVoteCount(modId,moduleVotes);

		// unlocked benefits
		if( (modIdResId==R.integer.mod_cat_id && Conf.getBoolean(context, "unlockedCustomCategories")) ||
				(modIdResId==R.integer.mod_themes_id && AppUtils.isThemesUnlocked(context)) ) {
			TextView footer_benefit = theView.findViewById(R.id.footer_benefit);
			if(footer_benefit!=null) {
				footer_benefit.setVisibility(View.VISIBLE);
				footer_benefit.setText(R.string.unlocked_forever);
			}
		}
		// add new module row
		AppUtils.postRunnable(context,mainHandler,new Runnable() {
			@Override
			public void run() {
				AppUtils.addViewAt(layout,theView,viewIdx);
			}
		},true,true);
	}


	private static void saveVoterPower(Context context, int resId) {
		Conf.putInt(context, com.valtalio.goalist.auxiliary.PrefKey.GVS_VOTER_POWER.name(), resId);
	}

	public static void checkSupportLevels(final Context context,Handler mHandler) {
		// Without a handler nothing is queried, and the stored support levels stay unchanged.
		if(mHandler==null) {
			AppUtils.logWithTag("e","handler is null");
			return;
		}
		Runnable theRunnable = new Runnable() {
			@Override
			public void run() {
				// update the level information from billing
				com.valtalio.goalist.auxiliary.BillingShop shop = com.valtalio.goalist.auxiliary.BillingShop.getInstance(context,null,false);
				// If billing setup is not complete, the check ends silently. Results arrive later
				// through the purchase listener.
				if(shop!=null && shop.isSetupComplete()) {
					List<String> additionalSkuList = new ArrayList<String>();
					// iterate over sku list and pick from BillingShop
					for (String sku : com.valtalio.goalist.auxiliary.BillingShop.getAllSkus()) {
						additionalSkuList.add(sku);
					}
					// query the skus
					if (!shop.queryInventory2(true,additionalSkuList, createPurchaseListener(context,shop))) {
						AppUtils.logWithTag("e","checkSupportLevels problem with queryInventory list="+additionalSkuList);
						return;
					}

				}
			}
		};
		AppUtils.postRunnable(context,mHandler,theRunnable,false,true);
	}


	private void showSupportLevelDialog(int[] levelsToDisplay) {
		// Index i is the support level, with 0 being the one-time donation. Both arrays must stay
		// in the same order, because entries are picked by the same i.
		final int[] buttonLayoutCollection = {0,
				R.layout.module_support_level_01,
				R.layout.module_support_level_02,
				R.layout.module_support_level_03};
		final int[] buttonLayoutIds = {0,
				R.id.support_1,
				R.id.support_2,
				R.id.support_3};

		supportDialog = new FlexibleDialog(context);
		supportDialog.putArgument("__FD_container_no_padding", "__FD_true");
		supportDialog.putArgument("__FD_leftButton", "__FD_hide");
		supportDialog.putArgument("__FD_rightButton", "__FD_hide");
		for(int i=0;i<buttonLayoutCollection.length;i++) {
			// Only the levels the caller lists get a section, in the order of these arrays.
			if(!AppUtils.containsInt(levelsToDisplay,i)) continue;
			View levelLayout = (View) AppUtils.inflateLayout(context, headerLayout, buttonLayoutCollection[i]);
			if (levelLayout == null) continue;
			Button b6m=null;
			Button b12m=null;
			if(buttonLayoutCollection[i]==R.layout.module_support_level_01) {
				b6m = (Button) levelLayout.findViewById(R.id.support_1_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_1_12m);
			} else if(buttonLayoutCollection[i]==R.layout.module_support_level_02) {
				b6m = (Button) levelLayout.findViewById(R.id.support_2_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_2_12m);
			} else if(buttonLayoutCollection[i]==R.layout.module_support_level_03) {
				b6m = (Button) levelLayout.findViewById(R.id.support_3_6m);
				b12m = (Button) levelLayout.findViewById(R.id.support_3_12m);
			}

			if(b6m!=null) {
				b6m.setOnClickListener(this);
			}
			if(b12m!=null) {
				b12m.setOnClickListener(this);
			}

			// list the modules of this level
			TextView mDesc = (TextView) levelLayout.findViewById(R.id.desc);
			StringBuilder sb = new StringBuilder();
			// Levels 1 to 3 list their own modules, and any other index lists every module.
			int[] myModuleIds = allModuleIds;
			if(i==1) {
				myModuleIds = level1ModuleIds;
			}
			if(i==2) {
				myModuleIds = level2ModuleIds;
			}
			if(i==3) {
				myModuleIds = level3ModuleIds;
			}
			for(int modId : myModuleIds) {
				// Each entry is passed on as a resource id to getNameResId.
				int modNameResId = modId;
				sb.append(String.format(getString(R.string.modules_list_line),
						AppUtils.getStringOrDefault(context,getNameResId(modNameResId),"")));
			}
			if(mDesc!=null) {
				mDesc.setText(sb.toString());
			}
			// Each section is tagged "view" plus its level number, for example "view2".
			supportDialog.putViewTag("view","view"+i);
			Button subscribeButton = (Button) levelLayout.findViewById(buttonLayoutIds[i]);
			if(subscribeButton!=null) {
				// set text
				if(i==0) {
					// 1 time donation
					subscribeButton.setText(R.string.make_1_time_donation);
				} else {
					// "Unsubscribe" appears only when a subscription for the level exists and
					// isSupportOwned also confirms it. Otherwise the button offers "subscribe".
					if (hasSubscriptionForLevel(i)) {
						AppUtils.logWithTag("e", "Q2! mMapLevelIDsSubscribed.get(Shop.SUPPORT_1_ID)=" +mapLevelIdsSubscribed.get(100) + ", " +
								"Shop.hasPaidSubscriptionID(mActCtx, Shop.SUPPORT_1_ID)="+com.valtalio.goalist.auxiliary.BillingShop.isLevelActive(context, 100)+", " +
								"Shop.hasPaidMonthlySubsAtLevelNr(mActCtx, i)="+com.valtalio.goalist.auxiliary.BillingShop.isSupportOwned(context, i));
						if(com.valtalio.goalist.auxiliary.BillingShop.isSupportOwned(context, i)) {
							// offer cancellation on a grey button
							subscribeButton.setText(R.string.unsubscribe);
							subscribeButton.setBackgroundResource(R.color.grey_dark);
						} else {
							subscribeButton.setText(R.string.subscribe);
						}
					} else {
						subscribeButton.setText(R.string.subscribe);
					}
				}
				// set price
				String priceStr = "";
				String priceStr6m = "";
				String priceStr12m = "";
				if(i==1) {
					// Prices are looked up by SKU string. A SKU missing from skuPrices gives null,
					// which is turned into an empty string below.
					priceStr = skuPrices.get("support_1_001");
					priceStr6m = skuPrices.get("support_1_6m_001");
					priceStr12m = skuPrices.get("support_1_12m_001");
				} else if(i==2) {
					priceStr = skuPrices.get("support_2_001");
					priceStr6m = skuPrices.get("support_2_6m_001");
					priceStr12m = skuPrices.get("support_2_12m_001");
				} else if(i==3) {
					priceStr = skuPrices.get("support_3_001");
					priceStr6m = skuPrices.get("support_3_6m_001");
					priceStr12m = skuPrices.get("support_3_12m_001");
				}
				if(priceStr==null) priceStr = "";
				if(priceStr6m==null) priceStr6m = "";
				if(priceStr12m==null) priceStr12m = "";
				// price is only visible for upgrade levels (one time donation has blank price)
				// all levels besides "1 time donation" can have price indicated
				if (i > 0) {
					TextView priceView = (TextView) levelLayout.findViewById(R.id.price);
					// A blank price leaves its view untouched. The main price view is never made
					// visible here, but the 6- and 12-month views are.
					if (!AppUtils.isBlank(priceStr)) {
						if(priceView!=null) {
							priceView.setText(String.format(getString(R.string.support_price), priceStr));
						}
					}
					priceView = (TextView) levelLayout.findViewById(R.id.price6m);
					if(!AppUtils.isBlank(priceStr6m)) {
						if(priceView!=null) {
							String text = String.format(getString(R.string.support_price_6m),priceStr6m);
							priceView.setText(text);
							priceView.setVisibility(View.VISIBLE);
						}
					}
					priceView = (TextView) levelLayout.findViewById(R.id.price12m);
					if(!AppUtils.isBlank(priceStr12m)) {
						if(priceView!=null) {
							String text = String.format(getString(R.string.support_price_12m),priceStr12m);
							priceView.setText(text);
							priceView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Subscribe buttons and the 6- and 12-month buttons all report to this activity's
				// onClick.
				subscribeButton.setOnClickListener(this);
			}
			supportDialog.addBodyView(levelLayout);
		}
		supportDialog.showDialog(getSupportFragmentManager(),"supportLevels");
	}
}
