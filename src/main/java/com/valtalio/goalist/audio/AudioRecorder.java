package com.valtalio.goalist.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;

import java.io.File;
import java.io.IOException;

/** Auxiliary class to record or play audio files from an activity. At the end of the recording,
 * the full path to the recorded file can be obtained.
 * All recording/playing actions are reflected in callback onStateChanged(), but it is not necessary
 * to implement those callbacks if we are not interested in receiving them.
 */
public class AudioRecorder {
    private MediaRecorder recorder 	= null;
    private MediaPlayer player 		= null;
    private AudioListener listener;
    private String tag = "NO TAG";
    private File playedFile;
    private String recordingPath;
    private LinearLayout container;
    private boolean recording = false;			//Stores the phase of the audio playing/recording
    private boolean playing = false;
    private boolean paused = false;				

    // ------ PUBLIC CONSTANTS DEFINITIONS -----
	public static int lastCode  = 100;
    /**
     * Codes are assigned in declaration order from lastCode, starting at 100: STATE_RECORDING is
     * 100, STATE_PLAYING 101 and STATE_PAUSED 102. Reordering these fields or the static block
     * below changes the values listeners receive.
     */
    public static final int STATE_RECORDING 		= lastCode++;
    public static final int STATE_PLAYING 			= lastCode++;
    public static final int STATE_PAUSED  			= lastCode++;
    public static final int EVENT_START;
    public static final int EVENT_STOP;
	static {
		// The static block runs after the three fields above, so EVENT_START is 104, EVENT_STOP is
		// 105, and lastCode is left at 106.
		lastCode++;	// code 103 is left unused
		EVENT_START = lastCode++;
		EVENT_STOP = lastCode++;
	}
	public static final SparseArray<String> formatNames;
	static {
		// SparseArray keeps one value per key, in ascending key order. keyAt() therefore lists 300
		// through 900 with 800 between 700 and 900, even though 800 is added last.
		formatNames = new SparseArray<String>();
		formatNames.append(300, "3gp, AMR-WB");
		formatNames.append(400, "3gp, AMR-WB, 8 kbit/s");
		formatNames.append(500, "3gp, AMR-WB, 23.85 kbit/s");
		formatNames.append(600, "3gp, AMR-WB, 23.85 kbit/s @ 16kHz");
		formatNames.append(700, "3gp, AAC LC, 96 kbit/s @ 44.1kHz");
		formatNames.append(700, "3gp, AAC LC, 96 kbit/s @ 44.1kHz");
		formatNames.append(900, "3gp, AMR-NB");
		formatNames.put(800, "MPEG4, AAC LC, 96 kbit/s @ 44.1kHz");
	}
    
    private boolean enabled = true; //<-Passed to the listener as extra argument
    
    public Context context;
    public static String getDirectoryOf(Context ctx){
    	return AppUtils.getAudioStoreDir(ctx).getAbsolutePath() + "/";
    }
	public static String getFileExtension(Context ctx) {
		int format = getRecordFormat(ctx);
		// Extensions must match the output formats chosen in startRecording. Only 800 uses MPEG_4
		// and gets ".m4a". Any other or unset code falls back to ".3gp".
		if (AppUtils.containsInt(new int[]{300,400,500,600,700,900}, format)) return ".3gp";
		if (AppUtils.containsInt(new int[]{800}, format)) return ".m4a";
		return ".3gp";
	}
	public static int getRecordFormat(Context ctx){
		return Conf.getInt2(ctx, PrefKey.AUDIO_REC_FORMAT.name());		
	}
	
	/** Obtains an absolute path to a file saved in the SD card,
	 * taking into account external storage could be located in
	 * different places according to the phone or tablet.
	 * path is an absolute path to a SD card file in the current phone.
	 * returns a path formated properly in case the phone's SD card is located
	 * in a different base path.  */
	public static String expandSdRoot(String path) {
		if (path==null) return path;
		// Only one substitution is applied. The ":SDROOT:" keyword takes precedence over swapping
		// between the two physical roots.
		if (path.indexOf(":SDROOT:")>-1)
			path = path.replaceAll(":SDROOT:", AppUtils.externalStoragePath);						
		else if (path.indexOf("/mnt/sdcard")>-1 && AppUtils.equalsNullable("/storage/emulated/0", AppUtils.externalStoragePath))
			path = path.replaceAll("/mnt/sdcard", AppUtils.externalStoragePath);				
		else if (path.indexOf("/storage/emulated/0")>-1 && AppUtils.equalsNullable("/mnt/sdcard", AppUtils.externalStoragePath))
			path = path.replaceAll("/storage/emulated/0", AppUtils.externalStoragePath);
		return path;		
	}

	public static boolean isPathInStorage(Context ctx, String path) {
		if (ctx==null || path==null) {
			AppUtils.logWithTag("e", "ctx="+ctx+", path="+path);
			return false;
		}
		// This is a substring match anywhere in the path, not a prefix check.
		return path.contains(AppUtils.getAudioDirPath(ctx));
	}

	/** Replaces the current sd card root directory of the android platform,
	 * given a path located in it, by the keyword ":SDROOT:"
	 * @param path a path to a file located in the sd card
	 * @return the original path, with SDROOT keyword instead of the physical
	 * root directory name.  */
	public static String abbreviateSdRoot(String path) {
		if (path==null) return path;
		// Only paths that begin with the current storage root are abbreviated. Any other path is
		// returned unchanged.
		if (path.startsWith(AppUtils.externalStoragePath))
			path = path.replaceAll(AppUtils.externalStoragePath, ":SDROOT:");		
		return path;
	}

	/**	Constructor of the class. Pass the activity as args. */
    public AudioRecorder(Context ctx) {
        context = ctx;
        AudioManager pm;
		try {
			pm = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			pm.setMode(AudioManager.MODE_NORMAL);
		} catch (Exception e) {
			AppUtils.logMessage(context, "e", "Audio: failed to set mode", e);
		}
        // ctx must be an Activity. Otherwise this cast throws out of the constructor, because only
        // the AudioListener cast is guarded.
        bindListener((Activity)ctx);
    }
    public String resolvePath(String str){
    	return getDirectory() + str;
    }
    public void showFormatDialog(View actionBarView, final FlexibleDialog dialog){
		final FlexibleDialog recFormatDialog = new FlexibleDialog(context);
		recFormatDialog.putArgument("title", "Recording format");
		recFormatDialog.putArgument("__FD_container_no_padding", "__FD_true");
		recFormatDialog.putArgument("__FD_leftButton", "__FD_hide");
		recFormatDialog.putArgument("__FD_rightButton", "__FD_hide");
		recFormatDialog.addElement("listDialog", "list");
		recFormatDialog.setContext(context);
		// Create individual selectable items for formats
		for (int i=0; i<formatNames.size(); i++) {
			final int formatCode = formatNames.keyAt(i);						
			String fmtString = formatNames.valueAt(i);			
	    	recFormatDialog.setItemListener("list", fmtString, new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					recFormatDialog.dismiss();
					saveFormat(formatCode);
					if (dialog!=null)
						dialog.setButtonStyle("changeFormat", formatNames.get(formatCode), -1);
				}
			});
	    	recFormatDialog.addButton("list", fmtString);
	    	recFormatDialog.endListItem("list");
		}								
		FlexibleDialog.showDialog(context, recFormatDialog,"formats");		
    }
	/** Retrieves the directory where the Audio files are stored.*/
	public String getDirectory() {
		return AppUtils.getAudioStoreDir(context).getAbsolutePath() + "/";
	}
	/** Returns the file with the audio being played back. */
	public File getPlayedFile() {
		return playedFile;
	}
	/** Returns the path to the last recording. */
	public String getRecordedFilePath() {
		AppUtils.logWarning("getRecordedFilePath returning " + recordingPath);
		return recordingPath;
	}
	/** Returns the path of a temporary recording file. */
	public String getTempRecordingPath() {
		return getDirectory() + "tmpRecording";
	}

    /** Uses the activity as listener of audio events, if it implements AudioListener. */
    public void bindListener(Activity aActivity) {
    	try {
    		// If the activity does not implement AudioListener, the exception is logged and no
    		// listener is assigned, so events are silently skipped.
    		listener = (AudioListener) aActivity;
    	} catch (ClassCastException e) { AppUtils.logMessage(aActivity,"e","Audio callbacks not implemented", null); }
    }
    /** Indicates if the playback is paused. */
    public boolean isPaused() {
    	AppUtils.logWarning("isPaused START mIsPaused = "+paused);
    	// This has a side effect: with no player, both flags are reset so stale state cannot
    	// report paused.
    	if (player==null)  {
    		AppUtils.logWarning("isPaused mPlayer == null, returning false");
    		playing = false;
    		paused = false;
    		return false;
    	}	
    	return paused;
    }
    /** Indicates if audio is being played. */
    public boolean isPlaying() {
    	AppUtils.logWarning("isPlaying START mIsPlaying = "+playing);
    	// With no player, stale flags are cleared here, which is why stop() can rely on this
    	// check.
    	if (player==null)  {
    		AppUtils.logWarning("isPlaying mPlayer == null, returning false");
    		playing = false;
    		paused = false;
    		return false;
    	}
    	AppUtils.logWarning("isPlaying END mIsPlaying = "+playing);
    	return playing;
    }
    /** Indicates if the recorder is recording. */
    public boolean isRecording() {
    	AppUtils.logWarning("isRecording START mIsRecording = "+recording);
    	// With no recorder, the stale flag is cleared before returning.
    	if (recorder==null) {
    		AppUtils.logWarning("isRecording mRecorder == null, returning false");
    		recording = false;
    		return false;    		
    	}
    	AppUtils.logWarning("isRecording END mIsRecording = "+recording);
    	return recording;
    }

	/** Pauses the playback. */
    public void pause() {
    	AppUtils.logWarning("pause START mIsPlaying = "+playing);
    	// playing stays true while paused, so calling this again re-pauses and fires another
    	// STATE_PAUSED event.
    	if (player!=null && isPlaying()) {
    		paused = true;
    		player.pause();
    		if (listener!=null)
    			listener.onStateChanged(tag,STATE_PAUSED, EVENT_START, enabled);	    		
    	}
    }
    public FlexibleDialog createPlayRecordDialog(Context ctx, String ctrlTag, final String playedFile, String recordingPath, String pathRecorded) {
    	AppUtils.logWarning("playRecordDialog: play="+playedFile+", record="+recordingPath+", save="+pathRecorded);
		// The extension is stripped so the file name field shows a bare name.
		pathRecorded = FileUtils.removeExtension(pathRecorded, ".3gp",".m4a");						
		final FlexibleDialog dialog = new FlexibleDialog(context);
		// Play-only mode requires both recording paths to be null and a file to play.
		if (recordingPath == null && pathRecorded == null && playedFile != null) {
			// Play mode only
			dialog.addElement("text", "filename");
			dialog.setText(FileUtils.getFileName(playedFile));
		} else { 
			// Play & record mode						
			dialog.putArgument("__FD_rightButton",ctx.getString(R.string.save));
		}
		dialog.addElement("audioCtrl", ctrlTag);						
		dialog.putString3("PLAY_FILENAME", playedFile);
		dialog.putString3("RECORD_FILENAME", recordingPath);
		dialog.setObject("AUDIO_OBJ", this);
		// This flag is stored on the instance and sent as the extra argument of every later event,
		// not only events from this dialog.
		enabled = !AppUtils.isBlank(recordingPath);
		// The name, folder and format controls appear only when both recording paths are given.
		if (recordingPath!=null && pathRecorded!=null) {
			dialog.addElement("separator", "fileNameH3");
			dialog.setH3(ctx.getString(R.string.file_name));
			dialog.addElement("textInput","filename");
			dialog.putBoolean("seamless", true);							
			dialog.setCursorEnd();
			dialog.requestFocus();
			dialog.setInitialValue(pathRecorded);
			dialog.addElement("view", "spacerFolderH3");
			dialog.setCustomView(dialog.createSpacerView(16));
			dialog.addElement("separator", "folderH3");
			dialog.setH3(ctx.getString(R.string.folder));							
			dialog.addElement("text", "dirIntro");
			// The folder is shown relative to the storage root.
			String aux = AppUtils.extractAfterPrefix(AppUtils.externalStoragePath, getDirectory());
			dialog.setText("  "+aux);
			dialog.addElement("text", "space");
			dialog.setText(" ");
			dialog.addElement("button", "changeFormat");
			dialog.setText(formatNames.get(getRecordFormat(ctx)));
			dialog.setItemClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View arg0) {
					showFormatDialog(container, dialog);							
				}
			});
		}
		// ctx must be a FragmentActivity for this cast.
		FragmentManager fragMan = ((FragmentActivity)ctx).getSupportFragmentManager();						
		if (fragMan!=null)
			dialog.show(fragMan, ctrlTag);	
		return dialog;
    }
    public void saveFormat(int formatNamesCode) {
		Conf.putInt(context,PrefKey.AUDIO_REC_FORMAT.name(),formatNamesCode);
    }    
    
	/** Starts playing an audio file in the specified path.
	 *  filePath is a string with the path of the audio file. */
    public void startPlaying(String filePath) {
    	AppUtils.logWarning("startPlaying START mIsPlaying = "+playing+", mIsPaused="+paused+", filePath="+filePath);
    	if (filePath==null) {
    		AppUtils.logWithTag("e", "startPlaying: filePath null, returning");
    		return;
    	}
    	File mpFile = new File(filePath);
        if (!mpFile.exists()) {
        	AppUtils.logWithTag("e", "startPlaying: file "+filePath+" doesn't exist, returning");
        	return;
        }
    	// Condition to resume playing when paused
    	if (player !=null && playing && paused) {
    		if (listener!=null)
    			listener.onStateChanged(tag, STATE_PLAYING, EVENT_START, enabled);	    		
    		player.start();
    		paused = false;
    		return;
    	} else if (player !=null && playing) {
    		AppUtils.logMessage(context,"e", "startPlaying: already playing", null);
    		return;
    	} else {
	    	player = new MediaPlayer();	    	
	        try {
	            player.setDataSource(filePath);
	            // prepare() is synchronous and blocks the calling thread until the file is ready.
	            player.prepare();
	            player.start();
	            // On natural end, stopPlaying releases the player and sends STATE_PLAYING with
	            // EVENT_STOP.
	            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopPlaying();
					}
				});
	            playing = true;
	            paused = false;
	            playedFile = mpFile;
	            if (listener!=null)
	    			listener.onStateChanged(tag, STATE_PLAYING, EVENT_START, enabled);	    		
	        } catch (IOException e) {
	        	AppUtils.logMessage(context,"e", "startPlaying: prepare failed", e);
	        	player.release();
	        	player = null;
	        	AppUtils.showToastLong(context, R.string.error);
	        }
    	}
        AppUtils.logWarning("startPlaying START mIsPlaying = "+playing);
    }

    /** Starts recording in a given filepath. Returns a boolean indicating that
     *  recording was launched successfully.
     * @param filePath the file where the recording will be saved, including full path.
     * @return indicates if the recording was successfully started. */
    public boolean startRecording(String filePath, int recFormat) {
		// Both permissions must be granted. Either refusal returns false before recordingPath is
		// touched.
		boolean ok=AppUtils.requestPermission(context, android.Manifest.permission.RECORD_AUDIO, true, true);
		if (!ok) { 
			return false;
		}		
		ok=AppUtils.requestPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true, true);
		if (!ok) { 
			return false;
		}
        AppUtils.logWarning("startRecording START mIsRecording = "+recording+", file="+filePath);
        // The path is stored before validation, so getRecordedFilePath returns it even if
        // recording fails.
        recordingPath = filePath;
        if (recordingPath==null || recordingPath.equals("")) {
        	AppUtils.logMessage(context, "e", "startRecording wrong filename", null);
        	return false;
        }
        try { 
        	recorder = new MediaRecorder();
        	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    // Set output file format and audio encoder
        	if (recFormat==600) {        		
			    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			    // 23850 bit/s is 23.85 kbit/s, matching the name of format 600.
			    recorder.setAudioEncodingBitRate(23850);
			    // The 16 kHz sampling rate is only requested on API 16 and newer.
			    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			    	recorder.setAudioSamplingRate(16000);
        	} else if (recFormat==800) {        		
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            	recorder.setAudioEncodingBitRate(96000); // 96 kbit/s
            	recorder.setAudioSamplingRate(44100); // 44.1 kHz
            } else if (recFormat==700) {
            	recorder.setAudioEncodingBitRate(96000); // 96 kbit/s
            	recorder.setAudioSamplingRate(44100); // 44.1 kHz
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else if (recFormat==300) {
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        	} else if (recFormat==400) {
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        		recorder.setAudioEncodingBitRate(8000);
        	} else if (recFormat==500) {        		
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            	recorder.setAudioEncodingBitRate(23850);
		   } else if (recFormat==900) {        		
        		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
       		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		   }
		   recorder.setOutputFile(recordingPath);
		   recorder.prepare();
		   recorder.start();
	       recording = true;
	       playing = false;
           paused = false;
		   AppUtils.logWarning("startRecording END mIsRecording = "+recording);
		   if (listener!=null)
	    			listener.onStateChanged(tag, STATE_RECORDING, EVENT_START, enabled);	    		
       } catch (Exception e) { 
    	   AppUtils.logMessage(context, "e","startRecording exception", e);
    	   if (recorder!=null) {
    		   recorder.release();
    		   recorder = null;
    	   }
    	   recording = false;
    	   return false;
       }
       return true;
    }    
    
    /** Stop both record and playback. */
    public void stop() {
    	// Recording is stopped before playback.
    	if (isRecording()) stopRecording();
    	if (isPlaying()) stopPlaying();    	
    }
    /** Stop playing recording. */
    public void stopPlaying() {
    	AppUtils.logWarning("stopPlaying START mIsPlaying = "+playing);
        if (player==null) {
        	playing = false;
        	paused = false;
        	return;
        }
    	// The released player is dropped, and the flags are cleared before the listener is
    	// notified, so the callback sees isPlaying() as false.
    	player.release();
        player = null;
    	playing = false;
        paused = false;
        AppUtils.logWarning("stopPlaying END mIsPlaying = "+playing);
        if (listener!=null)
			listener.onStateChanged(tag, STATE_PLAYING, EVENT_STOP, enabled);	    		
    }
    /** Stops recording. The recorded file path can then be retrieved. */
    public void stopRecording() {
        AppUtils.logWarning("stopRecording START mIsRecording = "+recording);
        if (recorder!=null) {
	        try { 
		        // If stop() throws, the recorder is released in the catch and the STOP event is skipped. The fields
		        // below are cleared regardless.
		        recorder.stop();
		        recorder.reset();
		        recorder.release();			        		    
		        if (listener!=null)
		        	listener.onStateChanged(tag, STATE_RECORDING, EVENT_STOP, enabled);
	        } catch (Exception e) { 
	        	AppUtils.logMessage(context, "e","stopRecording exception", e);
	        	recorder.release();
		    } 
        }
	    // This runs whether or not stopping succeeded, so isRecording() returns false afterwards.
	    recorder = null;
    	recording = false;
	    playing = false;
        paused = false;	    
        AppUtils.logWarning("stopRecording END mIsRecording = "+recording);
    }
    /** Sets the string identifier of the audio recorder, based on the activity that needs to use it.
     * @param str to store which part of the app is using the recorder. */
	public void setTag(String str) {
		tag = str;
	}

    //<-----------------------------------------------------
    //          INTERFACE DEFINITIONS FOR CALLBACKS
    // ----------------------------------------------------->
    
    /** AudioListener interface. Those activities using audio recorder
     * implement this interface to receive audio recording
     * events.
     */
    public interface AudioListener {		
    	/**
    	 * 
    	 * @param tag identifies the activity where the event was generated
    	 * @param what STATE_RECORDING, STATE_PLAYING or STATE_PAUSED
    	 * @param how EVENT_START or EVENT_STOP
    	 * @param extra the arg object
    	 */
    	public void onStateChanged(String tag, int what, int how, Object extra);
    }
}
