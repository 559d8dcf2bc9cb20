/*
 * Builds and maintains one note row: the constructor inflates the row layout, finds its sub-views
 * and calls bindNote, which re-reads the note from NoteMgr by index on every call. bindNote shows
 * the body either as plain text in a TextView or as an HTML page in a WebView created on first
 * need. It wires the action icons once, sets the expanded or collapsed size, and fills the info
 * line with a date or a linked task title. The icons and the options dialog send edit, delete,
 * hide and add-to-day-list actions back to NoteMgr. When NoteMgr reports unsaved changes, the
 * linked event or task is handed to NoteMgr before most of those actions run. expand and collapse
 * switch the resizer height and the expanded flag that the resizer tap listener reads.
 */
package com.valtalio.goalist;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class NoteRowView {

  private NoteMgr noteMgr;
  /**
   * Id passed to noteMgr.findNoteById at each use; the row keeps no note reference of its own, so
   * click listeners that look it up get the note as it is at click time.
   */
  private int noteIndex;

  private LinearLayout rootView;

  private LinearLayout resizer;
  private TextView ellipsizeText;
  private TextView textView;
  private WebView webView;
  private LinearLayout additionalViews;
  /**
   * Set once a WebView has been created and added to additionalViews; it stops later bindNote
   * calls from adding a second one.
   */
  private boolean webViewAdded = false;

  private FlexibleDialog confirmDialog;

  /**
   * Where both links are set, linkedTask wins for add-to-day-list and the info label, while the
   * edit, delete and hide paths check linkedEvent first.
   */
  private ChecklistTask linkedEvent;
  private Task linkedTask;
  /**
   * Guards the one-time listener wiring in bindNote so rebinding does not reattach listeners.
   */
  private boolean viewsInitialized = false;
  /**
   * Null or 0 means formatDateLabel adds no day suffix.
   */
  private Integer dayOffset = null;

  private boolean expanded = false;

  public NoteRowView(NoteMgr noteMgr, int index, ViewGroup container, Integer day) {
    this.noteMgr = noteMgr;
    noteIndex = index;

    rootView = (LinearLayout) AppUtils.inflateLayout(noteMgr.getContext(), noteMgr.getContainer(),
            R.layout.separate_note);
    // On inflation failure every view field stays null and bindNote is skipped.
    if (rootView == null) {
      return;
    }
    resizer = (LinearLayout) rootView.findViewById(R.id.resizer);
    ellipsizeText = (TextView) rootView.findViewById(R.id.resizer_ellipsize);

    rootView.setBackgroundResource(noteMgr.getIconSet().getIcon(IconSet.NOTE_BACKGROUND));
    dayOffset = day;

    textView = (TextView) rootView.findViewById(R.id.txt);
    additionalViews = (LinearLayout) rootView.findViewById(R.id.additional_views);

    // Runs last because bindNote needs textView, additionalViews, resizer and ellipsizeText
    // already looked up.
    bindNote();
  }
  
  /**
   * Appends the signed day offset in brackets, e.g. offset 2 gives "<date> (+2<day_abbr>)" and -3
   * gives "<date> (-3<day_abbr>)"; the minus comes from the int's own string form, so only
   * positives get an explicit "+".
   */
  private String formatDateLabel(String isoDateStr) {
    String formattedDate = DateTimeUtils.formatDateString(noteMgr.getContext(), isoDateStr);
    String res;
    if (dayOffset == null || dayOffset == 0) {
      res = formattedDate;
    } else {
      res = formattedDate + " (";
      if (dayOffset > 0 ) {
        res += "+";
      }
      res += dayOffset + noteMgr.getContext().getString(R.string.day_abbr) + ")";
    }
    return res;
  }

  /**
   * Edit icon handler: with unsaved changes it first hands NoteMgr the linked event, or else the
   * linked task, then opens the editor for this note and copies the unsaved-changes flag into
   * notesDeleted; the noteMgr parameter and the field are the same object when called from
   * bindNote.
   */
  private View.OnClickListener createToggleListener(final NoteMgr noteMgr) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (noteMgr.hasUnsavedChanges()) {
          if (linkedEvent != null) {
            if (noteMgr.hasUnsavedChanges()) {
              noteMgr.setMainTask(linkedEvent);
            }
          } else if (linkedTask != null) {
            if (noteMgr.hasUnsavedChanges()) {
              noteMgr.createNoteForTask(linkedTask);
            }
          }
        }
        noteMgr.showNoteEditor(noteMgr.findNoteById(noteIndex), 
                noteMgr.hasUnsavedChanges());
        NoteRowView.this.noteMgr.notesDeleted = NoteRowView.this.noteMgr.hasUnsavedChanges();
      }
    };
  }

  private View.OnClickListener createMenuListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog();
      }
    };
  }

  /**
   * Hides the row asynchronously, but only if it is currently visible; the hide option calls it
   * before removing the note from NoteMgr's lists.
   */
  public void refreshLayout() {
    if (isVisible()) {
      AppUtils.hideViewAsync(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
              rootView);
    }
  }

  public int getNoteIndex() {
    return noteIndex;
  }

  public View getRootView() {
    return rootView;
  }

  /**
   * Hides the ellipsis label and lets the resizer take full width (-1, MATCH_PARENT) and content
   * height (-2, WRAP_CONTENT).
   */
  public void expand() {
    AppUtils.hideViewAsync(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
            ellipsizeText);
    resizer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    expanded = true;

    ViewSettings note = noteMgr.findNoteById(noteIndex);
    if (note.isEnableHtml(noteMgr.getContext())) {

    }
  }

  /**
   * Reverses expand: shows the ellipsis label again through postViewToHandlers, the counterpart of
   * hideViewAsync, and clamps the resizer to the fixed height from the separate_note_init_height
   * dimension.
   */
  public void collapse() {
    AppUtils.postViewToHandlers(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
            ellipsizeText);
    int initHeight = AppUtils.getDimensionPx(noteMgr.getContext(), R.dimen.separate_note_init_height);
    resizer.setLayoutParams(new LinearLayout.LayoutParams(-1, initHeight));
    expanded = false;
  }
  
  /**
   * Builds a context list dialog with four items (add to day list, edit, delete, hide), each with
   * an icon and separated by dividers; every item dismisses the dialog and sets
   * noteMgr.notesDeleted.
   */
  public void showOptionsDialog() {
    final FlexibleDialog dialog = new FlexibleDialog(noteMgr.getContext());
    // Both footer buttons are hidden and padding removed, so the list items are the only controls.
    dialog.putArgument("__FD_leftButton", "__FD_hide");
    dialog.putArgument("__FD_rightButton", "__FD_hide");
    dialog.putArgument("__FD_container_no_padding", "__FD_true");
    
    dialog.addElement("listDialog", "opts");
    
    dialog.setItemListener("opts", noteMgr.getContext().getString(R.string.add_to_day_list),
            new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
                // Adds the linked task, or the linked event when no task is linked, to the day
                // list at the current Main.dayMinutes and Main.destinationId.
                AppUtils.addTask(noteMgr.getContext(),
                        noteMgr.getDatabase(), Main.dayMinutes,
                        linkedTask != null ?
                                linkedTask : 
                                linkedEvent,
                                (byte)100, Main.destinationId,
                                -1, "add", false, false);
                      noteMgr.notesDeleted = true;
              }
            }
    );
    dialog.setListItemIcon("opts",
   R.string.add_to_day_list,
   noteMgr.getIconSet().getIcon( IconSet.ICON_ADD));

    dialog.addSeparator("opts");
    
    dialog.setItemListener("opts", noteMgr.getContext().getString(R.string.edit),
            new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
                if (noteMgr.hasUnsavedChanges()) {
                                if (linkedEvent != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.setMainTask(linkedEvent);
                                    }
                                } else if (linkedTask != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.createNoteForTask(linkedTask);
                                    }
                                }
                            }
                noteMgr.notesDeleted = true;
                noteMgr.showNoteEditor(noteMgr.findNoteById(noteIndex), false);
                      
              }
            }
    );
    dialog.setListItemIcon("opts",
   R.string.edit,
   noteMgr.getIconSet().getIcon( IconSet.ICON_EDIT));

    dialog.addSeparator("opts");

    dialog.setItemListener("opts", noteMgr.getContext().getString(R.string.delete),
            new View.OnClickListener() {
              public void onClick(View v) {
                // Delete opens a confirmation first; only its remove button deletes, after
                // dismissing both dialogs.
                confirmDialog = DialogFactory.createTitledDialog(
                        noteMgr.getContext(),
                        null,
                        noteMgr.getContext().getString(R.string.are_you_sure),
                        null,
                        null,
                        noteMgr.getContext().getString(R.string.remove),
                        new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                            confirmDialog.dismiss();
                            dialog.dismiss();
                            if (noteMgr.hasUnsavedChanges()) {
                                if (linkedEvent != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.setMainTask(linkedEvent);
                                    }
                                } else if (linkedTask != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.createNoteForTask(linkedTask);
                                    }
                                }
                            }
                            noteMgr.notesDeleted = true;
                            // The options dialog is passed on to deleteNote after being dismissed.
                            noteMgr.deleteNote(noteMgr.findNoteById(noteIndex), dialog, true);
                          }
                        },
                        null
                );
              }
            }
    );
     dialog.setListItemIcon("opts",
   R.string.delete,
   noteMgr.getIconSet().getIcon( IconSet.ICON_DELETE));

   dialog.addSeparator("opts");

    dialog.setItemListener("opts", noteMgr.getContext().getString(R.string.hide),
            new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();

                // Hides the row view before the note leaves NoteMgr's lists, then reports
                // "__FD_hide" with the note index as a string to the dialog's listener if one is
                // set.
                refreshLayout();
                noteMgr.removeNoteFromLists(noteMgr.findNoteById(noteIndex));

                if (noteMgr.hasUnsavedChanges()) {
                                if (linkedEvent != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.setMainTask(linkedEvent);
                                    }
                                } else if (linkedTask != null) {
                                    if (noteMgr.hasUnsavedChanges()) {
                                        noteMgr.createNoteForTask(linkedTask);
                                    }
                                }
                            }
                noteMgr.notesDeleted = true;

                if (dialog.listener != null) { 
                  dialog.listener.onResult("__FD_hide", 
                    "__FD_clicked", noteIndex + "");
                }
              }
            }
    
    );

    dialog.setListItemIcon("opts",
   R.string.hide,
   noteMgr.getIconSet().getIcon( IconSet.HIDE));

    FlexibleDialog.showDialog(noteMgr.getContext(), dialog, "ctx");
  }

  /**
   * Safe to call repeatedly: view choice, text and size are reapplied each time, while listener
   * setup happens only on the first call.
   */
  public void bindNote() {
    AppUtils.logError("Note update START");
    ViewSettings note = noteMgr.findNoteById(noteIndex);
    if (note == null) {
      AppUtils.logWithTag("e", "note is null");
      return;
    }
    // The footer is the note body; its raw length is the default size measure for the resize
    // threshold below.
    String noteText = note.getFooter();

    int textLength = noteText.length();

    if (!note.isEnableHtml(noteMgr.getContext())) {
      if (textView == null) {
        AppUtils.logWithTag("e", "mTextTV is null");
        return;
      }
      AppUtils.postViewToHandlers(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
              textView);
      // When a note switches from HTML to plain text, the WebView container is hidden while the
      // WebView stays attached for reuse.
      if (webViewAdded) {
        AppUtils.hideViewAsync(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
                additionalViews);
      }

    } else {

      AppUtils.hideViewAsync(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
              textView);

      // The WebView is created on the first HTML bind; if creation returns null, webViewAdded
      // stays false so the next bind retries, and loading below is skipped.
      if (!webViewAdded) {
        webView = FlexibleDialog.createWebView(noteMgr.getContext(), false, false, false);

        if (webView != null) {
          additionalViews.addView(webView);
          AppUtils.postViewToHandlers(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
                  additionalViews);
          webViewAdded = true;
        }
      } else {
        AppUtils.postViewToHandlers(noteMgr.getContext(), noteMgr.getHandler(), noteMgr.getRefreshHandler(),
                additionalViews);
      }

      // For HTML, the length of the rendered text replaces the raw length, so markup does not
      // count toward the 150 threshold, e.g. "<b>Hi</b>" measures 2, not 9.
      Spanned spanText = Html.fromHtml(note.getFooter());
      textLength = spanText.length();
    }

    if (!viewsInitialized) {
      ImageView edit = (ImageView) rootView.findViewById(R.id.edit);
      ImageView copy = (ImageView) rootView.findViewById(R.id.copy);
      ImageView share = (ImageView) rootView.findViewById(R.id.share);
      ImageView trash = (ImageView) rootView.findViewById(R.id.delete);
      ImageView read = (ImageView) rootView.findViewById(R.id.read);
      ImageView more = (ImageView) rootView.findViewById(R.id.more);

      // The more menu is added only if unsaved changes exist at the first bind; this block does
      // not run again, so a later change in that state does not add it.
      if (noteMgr.hasUnsavedChanges()) {
              more.setImageResource(noteMgr.getIconSet().getIcon(IconSet.ICON_MORE));
              more.setVisibility(View.VISIBLE);
              more.setOnClickListener(createMenuListener());
            }

      if (Conf.isTtsModuleAvailable(noteMgr.getContext())) {
        read
                .setImageResource(noteMgr.getIconSet().getIcon(IconSet.ICON_SPEAK));
        read.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Reads the footer at click time, so edits made after binding are spoken.
            AppUtils.startBackgroundTask(noteMgr.getContext(), true, 
              noteMgr.findNoteById(noteIndex).getFooter(),
              0, 0, 200, 0, "", null, true);
          }
        });
      } else {
        read.setVisibility(View.GONE);
      }

      // Share and delete listeners capture the note object from the first bind, whereas copy, read
      // and edit look the note up by index when clicked.
      edit.setOnClickListener(createToggleListener(noteMgr));
      share.setOnClickListener(noteMgr.createShareListener(note));
      trash.setOnClickListener(noteMgr.createDeleteListener(note, true, noteMgr.getListDialog()));

      copy.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          AppUtils.copyToClipboard(noteMgr.getContext(),
                  noteMgr.findNoteById(noteIndex).getFooter());
        }
      });

      if (Main.debugDump) {
        ImageView fullScreen = (ImageView) rootView.findViewById(R.id.fullscreen);
        fullScreen.setVisibility(View.VISIBLE);
        fullScreen.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

            String contents;
            String mimeType;

            // For HTML notes the theme field is shown; it holds the full page that bindNote stores
            // further down.
            if (noteMgr.findNoteById(noteIndex).isEnableHtml(noteMgr.getContext())) {
              contents = noteMgr.findNoteById(noteIndex).getTheme();
              mimeType = "html";
            } else {
              contents = noteMgr.findNoteById(noteIndex).getFooter();
              mimeType = "txt";
            }

            DialogFactory.showFullscreen(noteMgr.getContext(), contents, mimeType);
          }
        });

        ImageView viewBrowser = (ImageView) rootView.findViewById(R.id.view_browser);
        if (noteMgr.findNoteById(noteIndex).isEnableHtml(noteMgr.getContext())) {
          viewBrowser.setVisibility(View.VISIBLE);
        }
        viewBrowser.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            AppUtils.openFileViewer(noteMgr.getContext(),
                    noteMgr.findNoteById(noteIndex).getTheme());
          }
        });
      }

      viewsInitialized = true;
    } else {
      // Rebinds in debug mode only update the view_browser icon so it follows the note's current
      // HTML flag.
      if (Main.debugDump) {
        ImageView fullScreen = (ImageView) rootView.findViewById(R.id.view_browser);
        if (noteMgr.findNoteById(noteIndex).isEnableHtml(noteMgr.getContext())) {
          fullScreen.setVisibility(View.VISIBLE);
        } else {
          fullScreen.setVisibility(View.GONE);
        }
      }
    }

    String noteTextFull = note.getFooter();

    if (note.isEnableHtml(noteMgr.getContext())) {
      AppUtils.logError("Note has HTML enabled");
      // Simplified-HTML notes are converted from markup to HTML before being wrapped.
      String sourceText = note.isSimplifiedHtml(noteMgr.getContext())
              ? AppUtils.convertMarkupToHtml(noteMgr.getContext(), noteTextFull)
              : noteTextFull;
      // Wrap the note body in a full HTML page using the theme's text color
      String resultText = String.format("<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body, hr { color: %s; }td, .alignRight { text-align: right; }.alignLeft { text-align: left; }.padLeft { padding-left: 4px; }.bold { font-weight: bold; }</style></head><body>%s</body></html>",
              AppUtils.getAttrColorHex(noteMgr.getContext(), R.attr.day_task_name_fg),
              sourceText);
      // The wrapped page is kept in the note's theme field, where the fullscreen and browser debug
      // actions read it.
      note.setTheme(resultText);
      if (webView != null) {
        AppUtils.loadHtmlInWebView(webView, resultText);
      }
    } else {
      AppUtils.logError("Note has HTML disabled");
      if (textView != null) {
        AppUtils.logError("mTextTV is NOT null, setting text");
        textView.setText(noteTextFull);
      } else {
        AppUtils.logWithTag("e", "mTextTV is null");
      }
    }

    // Outside debugDump the row is always fully expanded. In debug mode, texts of 150 or more
    // characters get a tap-to-toggle on the ellipsis label and the resizer and keep their current
    // size until tapped.
    if (Main.debugDump) {
      if (textLength >= 150) {
        AppUtils.logError("Resizing setting listener on mResizer=" + resizer);
        boolean htmlEnabled = note.isEnableHtml(noteMgr.getContext());
        // Reads expanded at click time, so one listener toggles between collapse and expand on
        // each tap of either view.
        final View.OnClickListener resizerListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (expanded) {
              AppUtils.logError("Resizing MIN");
              collapse();
            } else {
              AppUtils.logError("Resizing MAX");
              expand();
            }
          }
        };

        ellipsizeText.setOnClickListener(resizerListener);
        resizer.setOnClickListener(resizerListener);

      } else {
        AppUtils.logError("Resizing max because textLength=" + textLength);
        resizer.setOnClickListener(null);
        // Short texts lose the resizer click handler and are always shown in full.
        expand();
      }
    } else {
      AppUtils.logError("Resizing max !mDev");
      expand();
    }

    // The info line is only touched in new-note mode or when NoteMgr has unsaved changes.
    if (!noteMgr.isNewNoteMode() && !noteMgr.hasUnsavedChanges()) {
      return;
    }

    // A max-rows value of 10 leaves the info line as it is; values 30 and 40 below choose what it
    // shows.
    if (note == null || note.getMaxRows() == 10) {
      return;
    }

    View info = rootView.findViewById(R.id.info);
    if (info == null) {
      return;
    }

    TextView timestamp = (TextView) info.findViewById(R.id.timestamp);
    if (timestamp == null) {
      return;
    }

    if (noteMgr.isNewNoteMode()) {

      // The header string is passed to formatDateLabel as the date; a blank header leaves the info
      // line hidden or unchanged.
      String date = note.getHeader();
      if (AppUtils.isBlank(date)) {
        return;
      }

      info.setVisibility(View.VISIBLE);

      // Values 30 and 40 both set the date label; any other value makes the info line visible
      // while leaving the timestamp text unchanged.
      if (note.getMaxRows() == 30) {
        timestamp.setText(formatDateLabel(date));
      }

      if (note.getMaxRows() == 40) {
        timestamp.setText(formatDateLabel(date));
      }
    }

    // With unsaved changes and value 30, a task title label replaces any date label set above.
    if (noteMgr.hasUnsavedChanges()) {
      if (note.getMaxRows() == 30) {

        if (linkedTask == null && linkedEvent == null) {
          // The note's line spacing value is used as the task id; the result is cached in
          // linkedTask, so the database is queried only while nothing is linked.
          linkedTask = noteMgr.getDatabase().getTaskById(note.getLineSpacing());
        }

        if (linkedTask == null && linkedEvent == null) {
          // If no linked task or event can be found, the info line keeps whatever the new-note
          // branch set.
          return;
        }

        info.setVisibility(View.VISIBLE);

        // The title is passed through formatTextOptions with a limit of 35 before being shown
        // after the nav_task label.
        timestamp.setText(String.format("%s: %s",
                noteMgr.getContext().getString(R.string.nav_task),
                AppUtils.formatTextOptions((linkedTask != null ? linkedTask : linkedEvent).getTitle(), 35, true, true)));
      }
    }
  }

  public boolean isVisible() {
    return rootView.getVisibility() == View.VISIBLE;
  }

}
