/*
 * Lets the user browse directories and pick one file, which is returned to the caller as a file
 * Uri in the result intent. On first creation the FILE_TYPE and PATH extras choose the filter and
 * the start directory, and a FileListFragment is added for it. Each tapped directory replaces the
 * fragment and is pushed on the back stack under its path, so onBackStackChanged can read the
 * current path back from the top entry's name. Tapping a file finishes with RESULT_OK, except for
 * type 1001, where the file is first played in a FlexibleDialog and its positive button returns
 * the played file. Removing media while the activity is resumed ends it with RESULT_CANCELED.
 */
package com.valtalio.goalist.filesystem;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.io.File;
import java.io.FileFilter;

public class FileChooserActivity extends androidx.fragment.app.FragmentActivity implements 
	FragmentManager.OnBackStackChangedListener, FileListFragment.FileSelectionListener, FlexibleDialog.Callback, AudioRecorder.AudioListener {
	private String currentPath;
	private String startPath;
	/**
	 * The default 1000 keeps visibleFileFilter, because setFileType changes the filter only for
	 * 1001 and 1002.
	 */
	private int fileType = 1000;
	/**
	 * Handed to every FileListFragment this activity creates, so it must be set before the first
	 * fragment is shown.
	 */
	private FileFilter fileFilter = FileUtils.visibleFileFilter;
	public Context context;
	public int themeId;
	private FragmentManager fragmentManager;
    /**
     * Registered only between onResume and onPause; any matching broadcast ends the chooser with
     * RESULT_CANCELED.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishWithResult(null);
        }
    };
    private AudioRecorder audioPlayer;
    private FlexibleDialog playerDialog;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate, ahead of any view being created.
    	themeId = AppUtils.applyThemeToActivity(this);
    	AppUtils.applyTheme(this, themeId);
		super.onCreate(savedInstanceState);
		context = this;
		fragmentManager = getSupportFragmentManager();
		// Needed so that going back between directories updates currentPath and the title.
		fragmentManager.addOnBackStackChangedListener(this);
		AppUtils.logError("savedInstanceState="+savedInstanceState);
		// Extras are read and the list is shown only on first creation. On recreation only the
		// saved PATH, FILE_TYPE and starting directory are read back.
		if (savedInstanceState==null) {
			Bundle extras = getIntent().getExtras();
			AppUtils.logError("extras="+extras);
			
			// file type
			if (extras!=null && extras.containsKey("FILE_TYPE")) {
				// Must run before showFileListFragment, because it also chooses the filter passed
				// to the fragment.
				setFileType(extras.getInt("FILE_TYPE"));
				AppUtils.logError("extras contain type="+fileType);
			} else {
				AppUtils.logWithTag("w", "Extras don't contain type");
			}
			// path
			if (extras!=null && extras.containsKey("PATH")) {
				String path = extras.getString("PATH");
				AppUtils.logError("Extras contain path="+path);
				if (!AppUtils.isBlank(path)) {
					File filePath = new File(path);
					if (!filePath.exists()) {
						// filePath could be a URI
						Uri filePathFromUri = Uri.parse(path);
						if (filePathFromUri!=null) {
							filePath = new File(filePathFromUri.getPath());
						}
						currentPath = filePath.getPath();
					} else {
						currentPath = path;
					}
					// A missing or non-directory path is only logged; currentPath keeps that
					// value.
					if (!filePath.exists() || !filePath.isDirectory()) {
						AppUtils.logWithTag("e", "This path is NOT a dir: path = "+path+" dir="+filePath+", exists = "+filePath.exists()+", isDir="+filePath.isDirectory());
					}
				}
			} else {
				AppUtils.logWithTag("w", "Extras don't contain path");
			}
			// Used when PATH is absent or blank: type 1001 opens the audio store directory, 1002
			// the public Downloads directory, and anything else external storage.
			if (currentPath == null) {
				if (fileType == 1001) {
					File audioDir = AppUtils.getAudioStoreDir(context);
					currentPath = audioDir.getPath();
				} else if (fileType == 1002) {
					File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					currentPath = downloadDir.getPath();
				} else {
					currentPath = AppUtils.externalStoragePath;
				}
			}
			if (extras!=null && extras.containsKey("CURRENT_FILE")) {
				String currentFilepath = extras.getString("CURRENT_FILE");
				if (!AppUtils.isBlank(currentFilepath)) {
					File currentFile = new File(currentFilepath);
					currentFile.exists();
				}
			}
			// Remembered so that onBackStackChanged can return to it once the back stack is empty.
			startPath = currentPath;
			// Only on first creation; on recreation the fragment manager restores the fragments
			// already added.
			showFileListFragment();
		} else {
			if (savedInstanceState.containsKey("PATH")) {
				currentPath = savedInstanceState.getString("PATH");
			}
			if (savedInstanceState.containsKey("FILE_TYPE")) {
				setFileType(savedInstanceState.getInt("FILE_TYPE"));
			}
			// Null when the key is absent; onBackStackChanged then falls back to the external
			// storage path.
			startPath = savedInstanceState.getString("START_PATH");
			if (savedInstanceState.containsKey("CURRENT_FILE")) {
				savedInstanceState.getString("CURRENT_FILE");
			}
		}
		
		// Goes through the overridden setTitle below, not straight to the framework.
		setTitle(currentPath);
	}


	/** Audio (1001) and .gex (1002) choosers list only their own files; other types keep the filter. */
	private void setFileType(int type) {
		fileType = type;
		if (fileType == 1001) {
			fileFilter = FileUtils.audioFileFilter;
		} else if (fileType == 1002) {
			fileFilter = FileUtils.gexFileFilter;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// PATH, FILE_TYPE and the starting directory are saved.
		outState.putString("PATH", currentPath);
		outState.putInt("FILE_TYPE", fileType);
		outState.putString("START_PATH", startPath);
	}

	
    private void showFileListFragment() {
    	// List fragment
    	FileListFragment listFragment = FileListFragment.newInstance(currentPath, fileFilter);
    	// fragment transaction
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	// The root listing is added without a back stack entry, so the back stack count is zero
    	// while it shows.
    	transaction.add(android.R.id.content, listFragment);
    	transaction.commit();
	}


	@TargetApi(11)
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The ActionBar exists only from Honeycomb on; no menu items are inflated, and true is
    	// returned just so the Up icon shows.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true); // displaying "Up" icon in ActionBar
    	}	
    	return true;
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// Up closes the chooser without setting a result, so the caller gets
        		// RESULT_CANCELED.
        		finish();
        		return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
    }


	@Override
	protected void onPause() {
		super.onPause();
		unregisterMediaReceiver();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		registerMediaReceiver();	
	}
	
	
	private void registerMediaReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, intentFilter);
    }

    private void unregisterMediaReceiver() {
        unregisterReceiver(mediaReceiver);
    }
	
	
    private void finishWithResult(File file) {
        if (file != null) {
            Uri uri = Uri.fromFile(file);
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


	@TargetApi(11)
	@Override
	public void onBackStackChanged() {
		// Falls back to the starting directory when the count is zero.
		currentPath = (fragmentManager.getBackStackEntryCount() > 0) ? fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName() : (startPath != null ? startPath : AppUtils.externalStoragePath);
		setTitle(currentPath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {		
	    	// Rebuilds the options menu so the ActionBar matches the new directory.
	    	invalidateOptionsMenu();
		}
	}
	
	
	@Override
	public void setTitle(CharSequence title) {
		// A null title is ignored and the old one stays.
		if (title==null) return;
		String displayPath = AppUtils.extractAfterPrefix(AppUtils.externalStoragePath, title.toString());
		// Ensures a leading slash, so an empty remainder is shown as "/".
		if (!displayPath.startsWith("/")) displayPath = "/"+displayPath;
		super.setTitle(displayPath);
	}


	@Override
	public void onFileSelected(final File file) {
		if (file != null) {
			AppUtils.logError("Selected type="+fileType);
			if (file.isDirectory()) {
				currentPath = file.getAbsolutePath();
				FileListFragment listFragment = FileListFragment.newInstance(currentPath, fileFilter);
				// fragment transaction
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(android.R.id.content, listFragment); // replaces the fragments in the container
				transaction.setTransition(0);
				// The directory path is stored as the entry name and read back in
				// onBackStackChanged.
				transaction.addToBackStack(currentPath);
				transaction.commit(); // ASYNC: transaction will be performed sometime in the future (when the fragment manager runs the transaction)
			} else if (fileType == 1001) {
				// play/stop audio
				audioPlayer = new AudioRecorder(context);
				// The tag "PLAY_RECORD" is what onPositive, onNegative and onStateChanged match
				// on.
				playerDialog = audioPlayer.createPlayRecordDialog(context, "PLAY_RECORD", file.getAbsolutePath(), null, null);
				if (playerDialog!=null) {
					// delayed start of playing (so that the player dialog can issue notifications telling it is ready)
					new Thread(new Runnable(){
						@Override
						public void run() {
							long waitStartTime = System.currentTimeMillis();
							// Polls every 100 ms for at most 5 seconds, then starts playing
							// whether or not isVisible() became true.
							while (!playerDialog.isVisible() && waitStartTime>System.currentTimeMillis()-5000) {
								SystemClock.sleep(100); // wait for the player dialog to be complete
								AppUtils.logError("sleeping");
							}
							// Runs after the wait ends, on this background thread.
							audioPlayer.startPlaying(file.getAbsolutePath());
						}
					}).start();
				}
			} else {
				// Every other file type returns the tapped file at once.
				finishWithResult(file);
			}
		} else {
			// A null file is only logged and the chooser stays open.
			AppUtils.logMessage(context, "e", "Error selecting file", null);
		}
	}
	
	@Override
	public void onResult(String notifTag, String elementTag, Object notifData) {
		// Dialog notifications are logged only.
		AppUtils.logError(String.format("%s: tag=%s, action=%s, data=%s", "onFlexibleDialogNotif", notifTag, elementTag, notifData));
	}
	
	@Override
	public void onPositive(DialogFragment dialog) {
	    String dialogTag = dialog.getTag();
	    // Only the player dialog is handled; playback stops and the played file becomes the
	    // result.
	    if (audioPlayer!=null && dialogTag.equals("PLAY_RECORD")) {
	    	audioPlayer.stop();
	    	File playedFile = audioPlayer.getPlayedFile();
	    	finishWithResult(playedFile); 
	    }
	}
	
	@Override
	public void onNegative(DialogFragment dialog) {
	    String dialogTag = dialog.getTag();
	    if (audioPlayer!=null && dialogTag.equals("PLAY_RECORD")) {
	    	// Cancelling the player only stops playback; the chooser stays open for another
	    	// choice.
	    	audioPlayer.stop();
	    }
	}
	
	@Override
	public void onStateChanged(String tag, int dialogElement, int action, Object movementData) {
		AppUtils.logError(String.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif", tag, dialogElement, action, movementData));
		if (tag.equals("PLAY_RECORD")) {
			if (playerDialog!=null) {
				// Forwards play or stop changes so the dialog's controls show the current state.
				playerDialog.updateAudioControls(tag, dialogElement, action, movementData); // update audio controls after click
			}
		}
	}

}
