/*
 * Runs a dialog-style activity that either records microphone audio into a temporary MP4 file and
 * copies it into the audio directory on save, or plays an existing file and lets the user delete
 * it. onCreate chooses the mode from the intent extras or saved state, then sets the bottom
 * buttons' labels and handlers and the title to match. buttonOneOnClick and buttonTwoOnClick start
 * and stop recording or playback. The recording and playing flags, together with mRecorder and
 * mPlayer, gate each start and stop, and currentState moves from recording to playing once a
 * recording stops. onPause releases both media objects, and finish deletes the temporary file in
 * recorder mode.
 */
package com.garroro.aimsmobile.hardware.microphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MicrophoneActivity extends AIMSMobileActivity {

    /**
     * Selects which pair of actions the two image buttons drive; a recorder session starts in
     * recording and switches to playing after stopRecording, while player mode starts in playing.
     */
    private enum MicrophoneState { recording, playing }

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * MediaRecorder writes to this path and MediaPlayer reads from it; in player mode it is
     * replaced by filename, so the delete actions then remove that file itself.
     */
    private String tempFilename;
    /**
     * Target name from the saved state or extras; save() resolves it inside AIMSMobile.audioDir,
     * while player mode uses it as a path as given.
     */
    private String filename;
    private Boolean recording = false;
    private Boolean playing = false;
    private ImageButton buttonOne;
    private ImageButton buttonTwo;
    private Button buttonLeft;
    private Button buttonRight;
    private MicrophoneState currentState = MicrophoneState.recording;
    /**
     * True for a recording session; it is cleared in onCreate when a true PLAYER flag is found and
     * the file exists, and it decides the button labels, the title and whether finish() deletes
     * tempFilename.
     */
    private boolean recorder = true;
    /**
     * Extras and saved-state key whose true value opens the activity as a player.
     */
    public static String PLAYER = "player";

    public MicrophoneActivity() {
        // Every recorder instance writes to the same tempFile.mp4, so a new recording replaces any
        // leftover temporary file.
        tempFilename = AIMSMobile.tempDir.getPath() + "/tempFile.mp4";
    }

    /**
     * Probes the microphone by opening an AudioRecord at 44100 Hz mono with a 44100-byte buffer
     * and starting it. It returns false if the record cannot initialise, does not reach the
     * recording state, or throws, and the finally block releases the record on every path,
     * including the early return.
     */
    public static boolean validateMicAvailability(){
        Boolean available = true;
        AudioRecord recorder = null;
        try{
            recorder =
                    new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
            if(recorder.getState() == AudioRecord.STATE_INITIALIZED){
                recorder.startRecording();
            }
            else {
                return false;
            }
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                available = false;
            }
            recorder.stop();
        }
        catch (Exception e){
            available = false;
        }
        finally{
            if(recorder != null){
                recorder.release();
            }
        }

        return available;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView, while the icon drawable is applied only after the
        // layout exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone);
        // Outside taps do not close the window in recorder mode; player mode turns this back on
        // below.
        setFinishOnTouchOutside(false);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

        // When cleared() is true, stop() is called and none of the setup below runs.
        if (cleared()) {
            this.stop();
        }
        else {
            // The microphone probe runs before either mode is chosen, so it applies to the player
            // as well.
            if (!validateMicAvailability()) {
                this.finish();
            }
            Bundle extras = getIntent().getExtras();

            // Get the filename from either the saved instance, or the provided extras
            if (savedInstanceState != null && savedInstanceState.containsKey("filename")) {
                filename = savedInstanceState.getString("filename");
            }
            else if (extras != null && extras.containsKey("filename")) {
                filename = extras.getString("filename");
            }
            else {
                Toast.makeText(this, "File not specified!", Toast.LENGTH_SHORT).show();
                this.finish();
            }

            // Check if we are playing, or recording
            if (extras != null && extras.containsKey(PLAYER) && extras.getBoolean(PLAYER)) {
                // Player mode requires the file to exist; it then points tempFilename at the real
                // file, so playing and deleting act on it directly.
                if (new File(filename).exists()) {
                    tempFilename = filename;
                    recorder = false;
                    currentState = MicrophoneState.playing;
                    setFinishOnTouchOutside(true);
                }
                else {
                    Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }
            else if (savedInstanceState != null && savedInstanceState.containsKey(PLAYER) && savedInstanceState.getBoolean(PLAYER)) {
                if (new File(filename).exists()) {
                    tempFilename = filename;
                    recorder = false;
                    currentState = MicrophoneState.playing;
                    setFinishOnTouchOutside(true);
                }
                else {
                    Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }

            buttonOne = (ImageButton)findViewById(R.id.activity_microphone_button_one);
            buttonTwo = (ImageButton)findViewById(R.id.activity_microphone_button_two);

            buttonLeft = (Button)findViewById(R.id.bottom_action_bar_button_left);
            // In recorder mode Exit goes through onBackPressed, which asks before discarding the
            // temporary file; in player mode the button deletes the played file after
            // confirmation.
            if (recorder) {
                buttonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                buttonLeft.setText("Exit");
            } else {
                buttonLeft.setText("Del");
                buttonLeft.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        DialogHelper.showConfirmDialog(MicrophoneActivity.this, "Delete?", "Are you sure you want to delete this audio recording?",
                                new DialogHelper.DialogButtonClick() {

                                    @Override
                                    public void onClick() {
                                        // Delete temp audio file (should exist)
                                        File tempFile = new File(tempFilename);
                                        if (tempFile.exists()) {
                                            tempFile.delete();
                                        }
                                        // Return to recording state, or append the deleted file name to the deleted audio notes file
                                        if (recorder) {
                                            currentState = MicrophoneState.recording;
                                        } else {
                                            try {

                                                // Appends the deleted file's name plus CRLF to the
                                                // deleted-audio list, creating the list first if
                                                // needed; skipping the file's full length moves the
                                                // pointer to its end, so earlier entries are kept.
                                                String line = tempFile.getName() + "\r\n";
                                                byte[] b = line.getBytes();

                                                if (!DataFiles.TicketDeletedAudioNotes_xml.exists())
                                                    DataFiles.TicketDeletedAudioNotes_xml.createNewFile();

                                                RandomAccessFile ticketFile = new RandomAccessFile(DataFiles.TicketDeletedAudioNotes_xml, "rw");
                                                try {
                                                    ticketFile.skipBytes((int) DataFiles.TicketDeletedAudioNotes_xml.length());
                                                    ticketFile.write(b);
                                                } finally {
                                                    ticketFile.close();
                                                }
                                            } catch (Exception e) {

                                            } finally {
                                                // finish runs whether or not the append succeeded,
                                                // so the player closes after every confirmed delete.
                                                finish();
                                            }
                                        }
                                        updateGUI();


                                    }
                                }, DialogHelper.AlertType.two_button);
                    }
                });
            }

            buttonRight = (Button)findViewById(R.id.bottom_action_bar_button_right);
            // Save copies the recording out; in player mode OK just closes the activity.
            if (recorder) {
                buttonRight.setText("Save");
                buttonRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
            } else {
                buttonRight.setText("OK");
                buttonRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            if (recorder) {
                setTitle("Recorder");
            }
            else {
                setTitle("Player");
            }

            // Sets the initial icons and the Save text colour for the chosen state.
            updateGUI();
        }
    }

    @Override
    public void onPause() {
        // Releases both media objects whenever the activity leaves the foreground and clears the
        // flags, because the start methods need a null object and a false flag to run again;
        // currentState is left as it is.
        super.onPause();

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (recording) {
            recording = false;
        }
        if (playing) {
            playing = false;
        }
    }

    @Override
    public void onBackPressed() {
        // In recorder mode, back asks for confirmation and deletes the temporary file on confirm;
        // the player closes without asking.
        if (recorder) {
            DialogHelper.showConfirmDialog(MicrophoneActivity.this, "Exit?",
                    "Are you sure you want to exit the Audio Recorder?",
                    new DialogHelper.DialogButtonClick() {

                        @Override
                        public void onClick() {
                            // Delete temp audio file if exist
                            File tempFile = new File(tempFilename);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            finish();
                        }
                    }, DialogHelper.AlertType.two_button);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // In recorder mode every exit passes through here, so the temporary recording is removed
        // even after save() has copied it, and the copy in the audio directory stays. Player mode
        // deletes nothing here, because tempFilename then names the real file.
        super.finish();

        if (recorder) {
            // Delete temp audio file
            File tempFile = new File(tempFilename);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Redraws the two image buttons from currentState and the matching flag: while an action runs,
     * its button shows the dark icon and stop the light one, otherwise the reverse. The right
     * button's text is white in playing state and dark gray in recording state, so in recorder
     * mode Save looks dimmed until a recording has been stopped.
     */
    private void updateGUI() {
        if (currentState == MicrophoneState.playing) {
            buttonRight.setTextColor(getResources().getColor(R.color.white));
            if (playing) {
                buttonOne.setImageResource(R.drawable.av_play_dark);
                buttonTwo.setImageResource(R.drawable.av_stop_light);
            }
            else {
                buttonOne.setImageResource(R.drawable.av_play_light);
                buttonTwo.setImageResource(R.drawable.av_stop_dark);
            }
        }
        else {
            buttonRight.setTextColor(getResources().getColor(R.color.dark_gray));
            if (recording) {
                buttonOne.setImageResource(R.drawable.device_access_mic_dark);
                buttonTwo.setImageResource(R.drawable.av_stop_light);
            }
            else {
                buttonOne.setImageResource(R.drawable.device_access_mic);
                buttonTwo.setImageResource(R.drawable.av_stop_dark);
            }
        }
    }

    /**
     * Starts only when no recorder exists and the flag is clear, so repeated taps are ignored. The
     * calls follow the order MediaRecorder requires: source, output format, output file, encoder,
     * then prepare and start. Any exception, such as a missing microphone permission, shows an
     * error dialog whose button finishes the activity.
     */
    private void startRecording() {
        try {
            if (mRecorder == null && recording == false) {
                recording = true;
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setOutputFile(tempFilename);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.prepare();
                mRecorder.start();
            }
        } catch (Exception e) {
            DialogHelper.showConfirmDialog(MicrophoneActivity.this, "Error", "Error opening recorder. Check AIMS Mobile permissions.",
                    new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
        }

    }

    /**
     * Stops and releases the recorder, and then switches to playing state even if nothing was
     * recording, so the buttons move on to play and stop for the new file.
     */
    private void stopRecording() {
        if (mRecorder != null && recording) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // No valid data was captured, so the output file is unusable.
                new File(tempFilename).delete();
            }
            mRecorder.release();
            mRecorder = null;
            recording = false;
        }
        currentState = MicrophoneState.playing;
    }

    /**
     * Plays tempFilename once; at the natural end, the completion listener stops and releases the
     * player and refreshes the icons. On an IOException the player is released and the flag
     * cleared, so another tap can retry.
     */
    private void startPlaying() {
        if (mPlayer == null && playing == false) {
            playing = true;
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(tempFilename);
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                        updateGUI();
                    }
                });
            } catch (IOException e) {
                mPlayer.release();
                mPlayer = null;
                playing = false;
                Toast.makeText(this, "Error preparing player!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing unless a player exists and is marked playing, which lets both the stop button
     * and the completion listener call it.
     */
    private void stopPlaying() {
        if (mPlayer != null && playing) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            playing = false;
        }
    }

    /**
     * Copies the temporary recording to filename inside AIMSMobile.audioDir and then finishes,
     * which deletes the temporary file. The activity also closes after a failed copy, once the
     * toast is shown, but stays open when no recording exists yet.
     */
    private void save() {
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            try {
                FileUtils.copy(tempFile, new File(AIMSMobile.audioDir, filename));
            } catch (IOException e) {
                Toast.makeText(this, "Error saving file", Toast.LENGTH_SHORT).show();
            } finally {
                finish();
            }
        }
        else {
            Toast.makeText(this, "No recording found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts playback or recording according to currentState, ignores taps while that action is
     * already running, and refreshes the icons either way.
     */
    public void buttonOneOnClick(View view) {
        if (currentState == MicrophoneState.playing && playing == false) {
            startPlaying();
        }
        else if (currentState == MicrophoneState.recording && recording == false) {
            startRecording();
        }
        updateGUI();
    }

    /**
     * Stops whichever action the current state has running; with nothing running, only the icons
     * are refreshed.
     */
    public void buttonTwoOnClick(View view) {
        if (currentState == MicrophoneState.recording && recording == true) {
            stopRecording();
        }
        else if (currentState == MicrophoneState.playing && playing == true) {
            stopPlaying();
        }
        updateGUI();
    }

    /**
     * Handler for the third button; does nothing.
     */
    public void buttonThreeOnClick(View view) {

    }
}
