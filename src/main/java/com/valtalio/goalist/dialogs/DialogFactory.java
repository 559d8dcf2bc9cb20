/*
 * Static helpers that build the app's dialogs, mostly FlexibleDialog instances configured through
 * string arguments whose keys and values start with __FD_ and through a sequence of elements,
 * where the setters after addElement or beginElement configure that element. Some helpers only
 * build the dialog and return it unshown: createWaitDialog with asyncShow false,
 * createLoadingDialogInGroup and createHistoryDialog. Others show it at once through the fragment
 * manager, which requires the context to be a FragmentActivity. Loading dialogs tag their content
 * view "loadingContent", and getLoadingText, getLoadingProgressBar and setLoadingProgress find it
 * by that tag later. The history calendar pairs a CalendarGrid with populateCells, which refills
 * the grid each time the month changes.
 */
package com.valtalio.goalist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.graphs.GraphFullscreen;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the class is used without creating instances.
 */
abstract public class DialogFactory {
	
	// Loading dialogs ========================================================
	
	/**
	 * Creates a loading dialog with the default loading title, without showing it.
	 */
	public static FlexibleDialog showLoadingDialog(Context context) {
		return createWaitDialog(context, AppUtils.getStringOrDefault(context, R.string.loading_dialog_title, ""), false);
	}
	
	public static FlexibleDialog showLoadingDialogById(Context context, int titleRes) {
		return createWaitDialog(context, AppUtils.getStringOrDefault(context, titleRes, ""), false);
	}
	
	/**
	 * Both buttons are hidden, so the dialog offers no button to close it. With a null context the
	 * returned dialog has no arguments and no elements at all.
	 */
	public static FlexibleDialog createWaitDialog(Context context, String text, boolean asyncShow) {
		
		FlexibleDialog fd = new FlexibleDialog(context);
		if (context == null) {
			return fd;
		}
		
		fd.putArgument("__FD_leftButton", "__FD_hide");
		fd.putArgument("__FD_rightButton", "__FD_hide");
	
		fd.beginElement();
		fd.setType("view");
		fd.setTag("loadingContent");
		
		// The wait layout is inflated without a parent. A null text hides the label instead of
		// leaving an empty line in the dialog.
		View simpleLoadingDialog = AppUtils.inflateLayout(context, null, R.layout.wait);
		
		TextView textView = (TextView)simpleLoadingDialog.findViewById(R.id.text);
		if (textView != null) {
			if (text != null) {
				textView.setText(text);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
		
		fd.setCustomView(simpleLoadingDialog);
		
		if (asyncShow) {
			// The cast needs a FragmentActivity. Any failure, including a bad cast or a show that
			// is refused, is only logged, and the dialog is still returned to the caller.
			try {
				fd.show(((FragmentActivity)context).getSupportFragmentManager(), "wait");
			} catch (Exception e) {
				AppUtils.logError("e", "showWaitDialog: ", e);
			}
		}
		
		return fd;
	}
	
	/**
	 * Works only on a dialog whose "loadingContent" view was registered by createWaitDialog or
	 * createLoadingDialogInGroup. The result is null if the inflated layout has no view with this
	 * id.
	 */
	public static ProgressBar getLoadingProgressBar(FlexibleDialog fd) {
		View simpleLoadingDialog = fd.getCustomView("loadingContent");
		return (ProgressBar) simpleLoadingDialog.findViewById(R.id.loadingDialogProgressBar);
	}

	public static TextView getLoadingText(FlexibleDialog fd) {
		View simpleLoadingDialog = fd.getCustomView("loadingContent");
		return (TextView) simpleLoadingDialog.findViewById(R.id.loading_dialog_text);
	}
	
	
	// Misc. =====================================================
	
	public static void showFullscreen(Context context, String text, String mode) {
		
		// Fills the whole screen with no padding and no buttons. The content is either an
		// autolinked text element or a WebView holding the given HTML.
		FlexibleDialog fd = new FlexibleDialog(context);
		
		fd.putArgument("__FD_leftButton", "__FD_hide");
		fd.putArgument("__FD_rightButton", "__FD_hide");
		fd.putArgument("__FD_full_width", "__FD_true");
		fd.putArgument("__FD_full_height", "__FD_true");
		fd.putArgument("__FD_container_no_padding", "__FD_true");
		
		if (mode == "txt") {			
			fd.addElement("text", "text");
			fd.setTextValue(text);
			fd.setAutolink(true);
		} else if (mode == "html") {
			WebView wv = FlexibleDialog.createWebView(context, false, false, false);
			// If no WebView is created, no content element is added, and the dialog is still
			// shown.
			if (wv != null) {
				AppUtils.loadHtmlInWebView(wv, text);
				fd.addElement("view", "wv");
				fd.setCustomView(wv);
			}
		}
		
		FlexibleDialog.showInBackground(context, fd, "displayFullscreen");
	}

	/**
	 * Creates a new Cancel Listener. 
	 */
	public static DialogInterface.OnClickListener createCancelListener() {
		// The returned listener cancels the dialog it is attached to, so any cancel listener on
		// that dialog runs as well.
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
	}

	
	// Input dialogs =====================================================
	
	public static FlexibleDialog createInputDialog(
			final Context context,
			final IconSet themeResolver,
			String tag,
			String title,
			String intro,
			String error,
			String hintText,
			String leftButtonText, View.OnClickListener leftButtonListener,
			String rightButtonText, View.OnClickListener rightButtonListener,
			String startValue,
			String lang,
			boolean showUnreleasedComponents // Enable experimental ui: TTS browse
			) {

		// A blank language falls back to the two-part device locale code. That value is later
		// matched against the text-to-speech locales.
		lang = AppUtils.isBlank(lang) ? AppUtils.getLocale2(context) : lang;
		
		FlexibleDialog fd = new FlexibleDialog(context);
		
		// A null tag makes the method return null, after the dialog object has been created but
		// before anything is shown.
		if (tag == null) {
			AppUtils.logWithTag("e", "getInputText: tag cannot be null");
			return null;
		}

		if (title != null) fd.putArgument("title", title);
		
		if (error != null) fd.putArgument("error", error);

		// Only texts that are given override the default buttons. The left button is wired to the
		// positive listener and the right button to the negative listener.
		if (leftButtonText != null) fd.putArgument("__FD_leftButton", leftButtonText);
		if (rightButtonText != null) fd.putArgument("__FD_rightButton", rightButtonText);

		if (leftButtonListener != null) fd.setPositiveListener(leftButtonListener);
		if (rightButtonListener != null) fd.setNegativeListener(rightButtonListener);

		// The single text input element is keyed by the caller's tag. The speech play action reads
		// the typed text back through that same tag.
		fd.beginElement();
		fd.setTag(tag);
		fd.setDialogId(100);
		fd.setType("textInput");
		fd.setCursorEnd();
		fd.requestFocus();

		if (intro != null) fd.setIntro(intro);
		
		if (hintText != null) fd.setHintText(hintText);
		
		if (startValue != null) fd.setInitialValue(startValue);		

		// The language spinner and speech toolbar appear only when all three conditions hold: the
		// debug flag, the caller's flag and an available speech module.
		if (Main.debugDump && showUnreleasedComponents && Conf.isTtsModuleAvailable(context)) {

			List<Locale> ttsLangs = AppUtils.getTtsLanguages(context);
			if (ttsLangs == null || ttsLangs.size() <= 0) {
				AppUtils.logMessage(context, "e", "TTS lang problem, locales="+ttsLangs);
				// When the engine reports no languages, only the error is logged and ensureSpeech
				// is called; the toolbar below is still added.
				Ops.ensureSpeech(context);
			} else { 

				int index = -1;
				int counter = 0;
				// Display names are stored in the same order as ttsLangs, so a matched index is
				// also the spinner position. This first pass has no break, so the last locale that
				// matches exactly or by prefix wins; for "en_US" against [de_DE, en_GB, en], only
				// "en" matches, giving index 2.
				String[] ttsLanguages = new String[ttsLangs.size()];
				for (Locale ttsLang : ttsLangs) {
					if (AppUtils.equalsNullable(ttsLang.toString(), lang) ||
							lang.startsWith(ttsLang.toString())) {
						index = counter;
					}
					ttsLanguages[counter++] = ttsLang.getDisplayName();
				}
				
				if (index == -1) {
					counter = 0;
					for (Locale ttsLang : ttsLangs) {
						if (lang.startsWith(ttsLang.toString())) {
							index = counter;
							break;
						}
						counter++;
					}
				}

				// A lang without a country part is matched with an empty country.
				if (index == -1) {
					// For "pt_PT" against [es_ES, pt_BR], the first pass finds nothing. Here es_ES
					// matches on neither country nor language, while pt_BR matches on language
					// only and becomes bestMatch 1. A locale matching both language and country
					// would win right away.
					String a[] = lang.split("_");
					String lan = a[0];
					String country = a.length > 1 ? a[1] : "";
					counter = 0;
					int bestMatch = -1;
					for (Locale ttsLang : ttsLangs) {
						if (country.startsWith(ttsLang.getCountry()) && 
								lan.startsWith(ttsLang.getLanguage())) { 
							index = counter;
							break;
						} else if (bestMatch == -1 && (country.startsWith(ttsLang.getCountry()) || lan.startsWith(ttsLang.getLanguage()))) {
							bestMatch = counter;
						}
						counter++;
					}
					if (index == -1 && bestMatch > -1) {
						index = bestMatch;
					}
				}
				
				if (ttsLanguages.length > 0) {
					fd.addElement("multiLineSpinner", "lang");
					fd.setList(ttsLanguages);
				} else {
					fd.addElement("error", "langError");
					fd.setTextRes(R.string.tts_lang_error);
				}

				// With no match at all, the spinner keeps its default selection.
				if (index > -1) {
					fd.setInitialIntValue(index);
				}
			}

			// Element 0 of the row becomes the toolbar view and element 1 gets the play listener.
			// A row shorter than two elements gets no play action.
			View[] bgv = AppUtils.createViewRow(context, themeResolver.getIcon(IconSet.TOOLBAR));
			if (bgv != null && bgv[0] != null) {
				fd.addElement("view", "toolbar");
				fd.setCustomView(bgv[0]);
			}
			
			if (bgv != null && bgv.length >= 2) {
				View.OnClickListener play = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The language and text are read at click time, so they reflect the user's
						// current choice. The text goes through pickRandomOption, and a blank
						// result starts nothing.
						String lang = !Main.debugDump ? null : AppUtils.getDialogLanguage(context, fd);
						String taskName = fd.getTrimmedText(tag);
						taskName = AppUtils.pickRandomOption(taskName);
						if (AppUtils.isBlank(taskName)) {
							return;
						}
						AppUtils.startBackgroundTask(context, true, taskName, -1, -1, 200, 0, "", lang, true);
					}
				};
				bgv[1].setOnClickListener(play);
			}
		}

		// Unlike the wait dialog, this show call is not guarded, so a context that is not a
		// FragmentActivity throws here.
		fd.show(((FragmentActivity)context).getSupportFragmentManager(), tag);
		return fd;
	}
	
	public static FlexibleDialog createInputDialogSimple(
			final Context context,
			final IconSet themeResolver,
			String tag,
			String title,
			String intro,
			String error,
			String hintText,
			String rightButtonText,
			String startValue,
			String lang,
			boolean showUnreleasedComponents) {
		// The left button keeps its default text and has no listener. The right button gets the
		// given text but also no listener.
		return createInputDialog(
				context,
				themeResolver,
				tag,
				title,
				intro,
				error,
				hintText,
				null, null,
				rightButtonText, null,
				startValue,
				lang,
				showUnreleasedComponents);
	}
	
	/*
	 * Range dialog =============================================
	 */
	
	public static FlexibleDialog createRangeDialog(Context ownerActivity, String tag, String title, String message, View.OnClickListener positiveListener, View.OnClickListener negativeListener, int firstValue, int min, int max, String more) {

		// Offers a selector plus up to two number inputs. Only the inputs that the current choice
		// needs are visible.
		FlexibleDialog fd = new FlexibleDialog(ownerActivity);
		
		if (title != null) fd.putArgument("title", title);
		
		if (message != null) fd.putArgument("message", message);

		if (positiveListener != null) fd.setPositiveListener(positiveListener);
		if (negativeListener != null) fd.setNegativeListener(negativeListener);

		fd.addElement("multiLineSpinner", "type");
		fd.putInt("minHeight", R.dimen.action_button_min_height_medium);
		String[] atLeastMostBetweenItems = AppUtils.getStringArray2(ownerActivity, R.array.at_least_most_between);
		// A non-null more is put in front of the resource items. This shifts every resource entry
		// down by one position, while the selection actions below still refer to fixed positions 0
		// to 3.
		if (more != null) {
			String[] atLeastMostBetweenItemsNew = {more};
			atLeastMostBetweenItemsNew = AppUtils.concatStringArrays(atLeastMostBetweenItemsNew, atLeastMostBetweenItems);
			atLeastMostBetweenItems = atLeastMostBetweenItemsNew; 
		}
		fd.setList(atLeastMostBetweenItems);
		// firstValue is a position in the final list, after any prepended entry.
		fd.setInitialIntValue(firstValue);
		
		// Wiring up
		fd.addSelectionAction(0, "__FD_hide", "gr1");
		fd.addSelectionAction(0, "__FD_hide", "gr2");
		fd.addSelectionAction(1, "__FD_show", "gr1");
		fd.addSelectionAction(1, "__FD_hide", "gr2");
		fd.addSelectionAction(2, "__FD_show", "gr1");
		fd.addSelectionAction(2, "__FD_hide", "gr2");
		fd.addSelectionAction(3, "__FD_show", "gr1");
		fd.addSelectionAction(3, "__FD_show", "gr2");

		fd.addElement("group", "gr1");
		fd.putString3("orientation", "vertical");

		fd.addElement("numberInput", "nr1");
		// The ids 1 and 2 tell the minimum input and the maximum input apart when the dialog's
		// values are read.
		fd.setDialogId(1);
		fd.setGroup("gr1");
		fd.putBoolean("seamless", true);
		fd.setInitialIntValue(min);

		fd.addElement("group", "gr2");
		fd.putString3("orientation", "vertical");

		fd.addElement("text", "and");
		fd.setGroup("gr2");
		fd.setTextValue(" "+ownerActivity.getString(R.string.between_and_2));

		fd.addElement("numberInput", "nr2");
		fd.setDialogId(2);
		fd.setGroup("gr2");
		fd.putBoolean("seamless", true);
		fd.setInitialIntValue(max);

		FlexibleDialog.showInBackground(ownerActivity, fd, tag);

		return fd;

	}
	
	/**
	 * Replaces the current selection, or inserts at the cursor when nothing is selected. Null or
	 * blank text is only logged and changes nothing.
	 */
	public static void insertText(EditText editText, String textToInsert) {
	    if (editText == null) {
	    	AppUtils.logWithTag("e", "editText is null");
	        return;
	    }

	    if (AppUtils.isBlank(textToInsert)) {
	    	AppUtils.logWithTag("e", "empty text");
	        return;
	    }

	    // get selected text positions
	    int start = editText.getSelectionStart();
		int end   = editText.getSelectionEnd();
		
		// selection positions may be negative
	    start = Math.max(start, 0);
		// After clamping, a missing selection inserts at the very start of the text.
		end   = Math.max(end, 0);

		// replace the selection with the text
		editText
			.getText()
			.replace(
				Math.min(start, end), 
				Math.max(start, end),
				textToInsert, 
				0, 
				textToInsert.length());
	}

	/**
	 * Create a loading dialog whose content is inflated with the given ViewGroup as parent.
	 * @param context
	 * @param container the parent used to inflate the content
	 * @return the dialog
	 */
	public static FlexibleDialog createLoadingDialogInGroup(Context context, ViewGroup container, boolean animationOn) {
		// Unlike createWaitDialog, this dialog has a title and keeps its left button; only the
		// right button is hidden. The layout is inflated with container as its parent, and the
		// dialog is returned unshown.
		FlexibleDialog fd = new FlexibleDialog(context);
		
		if (context == null) {
			return fd;
		}
		
		fd.putArgument("title", AppUtils.getStringOrDefault(context, R.string.loading_dialog_title, null));
		fd.putArgument("__FD_rightButton", "__FD_hide");
	
		fd.beginElement();
		fd.setType("view");
		fd.setTag("loadingContent");
		
		
		View loadingDialog = AppUtils.inflateLayout(context, container, R.layout.loading_dialog);
		
		fd.setCustomView(loadingDialog);
		
		return fd;
	}

	/**
	 * Shows an alert dialog with title and message resources.
	 */
	public static AlertDialog showAlert(Context context, int title, int message) {
		return showAlertWithListener(context, title, message, null);
	}
	
	/**
	 * Shows an alert dialog with title and message resources and an optional OK button listener.
	 */
	public static AlertDialog showAlertWithListener(Context context, int title, int message, DialogInterface.OnClickListener cancelListener) {
		// A resource that cannot be resolved becomes null, and a null title or message is simply
		// left off the dialog.
		return showAlertDialog(context, AppUtils.getStringOrDefault(context, title, null), AppUtils.getStringOrDefault(context, message, null), cancelListener);
	}

	/**
	 * Shows an alert dialog; the OK button is only added when a listener is given.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
		// The builder is shown at once, so the context must be able to host a platform
		// AlertDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if( null != title ) {
			builder.setTitle( title );
		}
		if( null != message) {
			builder.setMessage( message);
		}
		if( null != cancelListener ) {
			// The platform OK text is put on the negative button slot. The listener gets the
			// dialog and the button index when it is pressed.
			builder.setNegativeButton( android.R . string . ok, cancelListener);
		}
		final AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	public static FlexibleDialog showOkDialog(Context context, String head, String message, View.OnClickListener listener) {
		// The left button is hidden, so the right button is the only one, and it calls the given
		// listener, which may be null.
		FlexibleDialog fd = new FlexibleDialog(context);
	
		if (head != null) {
			fd.putArgument("title", head);
		}
	
		if (message != null) {
			fd.putArgument("message", message);
			// Messages shorter than 135 characters get the smaller content padding; longer
			// messages keep the default padding.
			if (message.length() < 135) {
				fd.putArgument("__FD_container_small_content_padding", "__FD_true");
			}
		}
	
		fd.putArgument("__FD_leftButton", "__FD_hide");
		fd.setNegativeListener(listener);
	
		// A failed show is only logged, and the dialog is returned either way.
		try {
			fd.show(((FragmentActivity)context).getSupportFragmentManager(), "okDialog");
		} catch (Exception e) {
			AppUtils.logError("e", "okDialog: ", e);
		}
	
		return fd;
	}

	/**
	 * Shows a single button dialog with a message resource.
	 */
	public static void showOkMessage(Context context, int message) {
		
		showOkDialog(context, null, AppUtils.getStringOrDefault(context, message, null), null);
		
	}

	/**
	 * Shows a single button dialog with title and message resources.
	 */
	public static void showOkTitleMessage(Context context, int head, int message) {
		
		showOkDialog(context, AppUtils.getStringOrDefault(context, head, null), AppUtils.getStringOrDefault(context, message, null), null);		
		
	}

	/**
	 * Shows a single button dialog with a title resource and a message.
	 */
	public static void showOkTitleMessageText(Context context, int head, String message) {
		
		showOkDialog(context, AppUtils.getStringOrDefault(context, head, null), message, null);		
		
	}

	public static void showOkMessageText(Context context, String message) {
		
		showOkDialog(context, null, message, null);		
		
	}

	/**
	 * Shows a single button dialog with title and message.
	 */
	public static void showOkTitledText(Context context, String head, String message) {
		
		showOkDialog(context, head, message, null);		
		
	}


	/**
	 * Draws six rows of seven days into the grid, rows 2 to 7, starting from the grid's
	 * first-of-month calendar. Each cell shows the day number, the first stored value, and the
	 * second value formatted as a duration.
	 */
	private static void populateCells(Context context, IconSet themeResolver, CalendarGrid calendarGrid, LinearLayout container, String currentDate, int taskIdAux) {

		AppUtils.log("populateCells date="+currentDate+" taskId="+taskIdAux);

		// The map is keyed by "yyyy-MM-dd" dates and is fetched once for the whole grid. Days
		// without an entry keep empty text.
		Map<String, Integer[]> result = GoalistDatabase.getInstance(context).getDayDurations(taskIdAux, calendarGrid.getFirstOfMonth(), calendarGrid.getGridStartDate());

		// Fill calendar cells
		Calendar auxDate = calendarGrid.getFirstOfMonthCalendar();
		for (int row = 2; row <= 7; row++) {
			for (int col = 1; col <= 7; col++) {
				String date = DateTimeUtils.formatWithPattern(context, auxDate, "yyyy-MM-dd");
				
				LinearLayout v = (LinearLayout)AppUtils.inflateLayout(context, container, R.layout.grid_log_history_cell);
				
				if (v != null) {
					LinearLayout color = (LinearLayout)v.findViewById(R.id.color);
					LinearLayout cell = (LinearLayout)v.findViewById(R.id.feedback);
					TextView dateText = (TextView)v.findViewById(R.id.date);
					TextView text = (TextView)v.findViewById(R.id.text);
					TextView subtext = (TextView)v.findViewById(R.id.subtext);

					if (dateText != null) {
						dateText.setText(DateTimeUtils.formatWithPattern(context, auxDate, "d"));
					}
					
					if (result.containsKey(date)) {
						if (text != null) {
							text.setText(result.get(date)[0].toString());
						}
						if (subtext != null) {
							// The stored value is multiplied by 60000 to turn minutes into the
							// milliseconds the formatter expects; for example, 90 becomes
							// 5,400,000.
							subtext.setText(DateTimeUtils.formatDurationFlags(context, result.get(date)[1]*60000L, false, false, false, true, false, true, true, false, true, false, null, false));
						}
					}

					// Later checks win: the theme background, then the other-month color, then
					// today's color or the grid's selected-day color. Today takes priority over
					// the selected day, and only a positive id is applied.
					int bgColorId = AppUtils.getThemeResourceId(context, R.attr.dialog_bg);
					if (!calendarGrid.isInMonth(date)) {
						bgColorId = themeResolver.getColor(IconSet.COLOR_OTHER_MONTH);
					}
					if (date.equals(DateTimeUtils.getTodayKey(context))) {
						bgColorId = themeResolver.getColor(IconSet.COLOR_TODAY);
					} else if (date.equals(calendarGrid.getToday())) {
						bgColorId = themeResolver.getColor(IconSet.COLOR_SELECTED_DAY);
					}
					if (color != null && bgColorId > 0) {
						color.setBackgroundResource(bgColorId);
					}

					if (cell != null) {
						// Tapping a cell dismisses the dialog with that cell's date.
						cell.setOnClickListener(calendarGrid.getDialog().createDismissListener(date));
					}

					calendarGrid.replaceCell(row, col, v);

					// The date moves forward only after a cell is inflated, so each placed cell
					// gets the next day.
					auxDate.add(Calendar.DATE, 1);
				}
			}
		}
	}

	public static FlexibleDialog createHistoryCalendarDialog(
			final Context context, 
			final IconSet themeResolver,
			final Handler dialogHandler, 
			final Handler mainThreadHandler, 
			final int taskIdAux,
			final String currentDateOnEntry
			) {

		LinearLayout container = FlexibleDialog.createCalendarContainer(context);
		// The grid and the container are shared by the three navigation listeners and by
		// populateCells, so every redraw works on the same views.
		final CalendarGrid grid = new CalendarGrid(context, dialogHandler, mainThreadHandler, container, currentDateOnEntry); 
		
		FlexibleDialog fd = FlexibleDialog.newHistoryDialog(context, 
			dialogHandler, 
			mainThreadHandler,
			grid, container, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The grid's month must change before populateCells runs, because the
						// cells are computed from the grid's own state.
						grid.previousMonth();
						populateCells(context, themeResolver, grid, container, grid.getCurrentDate(), taskIdAux);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						grid.nextMonth();
						populateCells(context, themeResolver, grid, container, grid.getCurrentDate(), taskIdAux);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						grid.resetToNow();
						populateCells(context, themeResolver, grid, container, grid.getCurrentDate(), taskIdAux);
					}
				});

		// The first fill happens before the dialog is returned, so the entry month is visible as
		// soon as the dialog is shown.
		populateCells(context, themeResolver, grid, container, currentDateOnEntry, taskIdAux);

		return fd;
	}

	public static FlexibleDialog createTitledDialog(Context context, String title, String message, String positiveButton, View.OnClickListener positiveListener, String negativeButton, View.OnClickListener negativeListener, String tag) {
		
		FlexibleDialog fd = new FlexibleDialog(context);
		
		// The title is stored even when it is null, unlike the other helpers, which skip a null
		// title.
		fd.putArgument("title", title);
		
		if (message != null) {
			fd.putArgument("message", message);
			if (message.length() < 135) {
				fd.putArgument("__FD_container_small_content_padding", "__FD_true");
			}
		}
		
		if (positiveButton != null) fd.putArgument("__FD_leftButton", positiveButton);
		if (negativeButton != null) fd.putArgument("__FD_rightButton", negativeButton);
		
		if (positiveListener != null) fd.setPositiveListener(positiveListener);
		if (negativeListener != null) fd.setNegativeListener(negativeListener);
		
		// A null tag falls back to "dialog" for the fragment manager.
		fd.show(((FragmentActivity)context).getSupportFragmentManager(), tag == null ? "dialog" : tag);
		
		return fd;
	}

	public static FlexibleDialog createDialog(Context context, String title, String message, String positiveButton, String negativeButton, String tag) {
		return createTitledDialog(context, title, message, positiveButton, null, negativeButton, null, tag);
	}

	public static void setLoadingProgress(Context context, FlexibleDialog fd, int stringId, int percentage) {
		// Both lookups need the loadingContent layout with these ids; a missing view throws here.
		// The same percentage drives the label text and the bar.
		DialogFactory.getLoadingText(fd).setText(AppUtils.getPercentText(context, stringId, percentage));
		DialogFactory.getLoadingProgressBar(fd).setProgress(percentage);
	}

	public static View.OnClickListener createFinishListener(Context context) {
		// The context is cast to an Activity only when the click happens. The click finishes that
		// activity rather than just closing the dialog.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		};
	}

	/**
	 * Text of a button that only closes the dialog.
	 */
	public static String getCloseText(Context context) {
		return context.getString(R.string.close);
	}
	
	/**
	 * Returns the dialog unshown. When it starts, the graph drawn into the container depends on kind.
	 */
	public static FlexibleDialog createHistoryDialog(
			final Context context, 
			final Handler dialogHandler, 
			final Handler mainThreadHandler, 
			final String kind,
			final int Id
			) {
		
		// The empty container is the dialog's only content. It is filled by the on-start runnable,
		// not here.
		final LinearLayout container = FlexibleDialog.createCalendarContainer(context);

		FlexibleDialog fd = new FlexibleDialog(context);

		fd.putArgument("__FD_leftButton", "__FD_hide");
		fd.putArgument("__FD_rightButton", "__FD_hide");
		
		// Both handlers and the context are stored on the dialog, so the graph code that runs on
		// start can reach them.
		fd.setContext(context);
		fd.setDialogHandler(dialogHandler);
		fd.setCallbackHandler(mainThreadHandler);
		
		fd.putArgument("__FD_container_no_padding", "__FD_true");
		fd.putArgument("__FD_full_width", "__FD_true");
		
		fd.addElement("view", "historyContainer");
		fd.setCustomView(container);

		fd.setOnStartRunnable(new Runnable() {
			@Override
			public void run() {
				// Only "task" and "log" trigger a graph; any other kind leaves the container empty.
				if ("task".equals(kind)) {
					GraphFullscreen.onNoGraph(context, dialogHandler, mainThreadHandler, container, Id, 180);
				} else if ("log".equals(kind)) {
					GraphFullscreen.showGraphData(context, dialogHandler, mainThreadHandler, container, Id, 180);
				}
			}
		});

		return fd; 	
	}
}
