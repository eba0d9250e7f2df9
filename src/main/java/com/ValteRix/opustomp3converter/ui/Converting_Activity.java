/*
 * Plays the Opus file named by the intent extra "path" and converts it. Decoding to WAV runs in a
 * background task through OpusTool, and the WAV can then be encoded to MP3 with
 * AndroidAudioConverter, depending on the radio-button choice. The back and convert actions both
 * store their request in pendingAction and call displayInterstitial. Either an ad-dismissal
 * callback or displayInterstitial itself, when no ad is ready, then carries the request out.
 * Playback state is shared through opusPlayer, is_playing and pauseState, and updatePlayer reposts
 * itself every second to keep the seek bar and clock current. A conversion ends by dismissing the
 * progress dialog, finishing the activity and broadcasting the output file so the media store
 * picks it up.
 */
package com.ValteRix.opustomp3converter.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.ValteRix.opustomp3converter.R;
import com.ValteRix.opustomp3converter.utils.Utility;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

import top.oply.opuslib.OpusPlayer;
import top.oply.opuslib.OpusTool;

public class Converting_Activity extends AppCompatActivity {

    private TextView tex_duration, tex_f_path,tex_start_time;
    private Button Btn_Convert;

    private ImageView Btn_Pause;
    private ImageView IMG_Gif_Place;
    private SeekBar seekBar;
    private GifImageView gifImageView;
    /**
     * Read from the intent in onCreate before startPlayer runs; the path display, the name split,
     * playback and decoding all use it.
     */
    private String filePath;
    private String fileName_with_Ext = "";
    private String fileName = "";
    LinearLayout adContainer;
    /**
     * Used only by Decode_Task to turn the source file into a WAV.
     */
    private OpusTool opusTool = new OpusTool();
    /**
     * Stays null until startPlayer takes the shared instance, which onCreate always does, so the
     * later handlers and onDestroy can call it.
     */
    private OpusPlayer opusPlayer = null ;
    boolean is_playing = false;
    AdView adView;
    InterstitialAd interstitialAd;
    com.google.android.gms.ads.AdView mAdView;
    com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    /**
     * Computed once when the activity is created and ends with a slash; onCreate creates the
     * folder if it is absent.
     */
    private String outputFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OPUS To MP3 Converter/";
    int pauseState=0;
    /**
     * Set to "a1" or "a2" right before every displayInterstitial call, so the ad callbacks that
     * read it see the action last requested.
     */
    String pendingAction;
    String outputChoice="a1";
    /**
     * Written by Decode_Task on its background thread and read again in onPostExecute on the UI
     * thread for the WAV-only media scan.
     */
    String wavPath;
    RadioGroup option;

    /**
     * Replaced by a new dialog each time a conversion starts; the instance made in onCreate only
     * keeps the field non-null until then.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converting_activity);

        initViews();

        adContainer = findViewById(R.id.banner_container1);
        // The listener is empty, so the ad requests below are issued without waiting for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        // Banner fallback: if the AdMob banner loads, the Facebook container is hidden; if it
        // fails, a Facebook banner is built into the container, and the AdMob view is hidden once
        // that one loads.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Fall back to a Facebook banner
                adView = new AdView(Converting_Activity.this, getResources().getString(R.string.fbanner), AdSize.BANNER_HEIGHT_50);
                // The container is made visible before the Facebook banner is added, because a
                // successful AdMob load leaves it GONE.
                adContainer.setVisibility(View.VISIBLE);
                // Add the ad view to your activity layout
                adContainer.addView(adView);

                adView.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {
                        mAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
                // Request an ad
                adView.loadAd();
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.GONE);
            }
        });

        // Loaded here so an ad is likely ready by the time the user taps back or convert.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstil));

        AdRequest adRequest1 = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest1);
        // Set the AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                // Reloading after each close lets the next displayInterstitial call show an ad;
                // the check avoids starting a second request while one is in flight or already
                // done.
                if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }

                // pendingAction is set just before displayInterstitial(): "a1" closes the screen,
                // "a2" starts conversion once the ad is dismissed. Any other value leaves the screen
                // as it is.
                if(pendingAction.equals("a1")){
                    finish();
                }else if(pendingAction.equals("a2")){
                    {
                        // Setting pauseState to 1 marks playback as paused, so the next tap on the
                        // pause button restarts play() rather than pausing again.
                        pauseState=1;
                        // Same steps as the "a2" branches in the Facebook dismissal callback and
                        // in displayInterstitial; any change to how a conversion starts has to be
                        // made in all three.
                        opusPlayer.seekOpusFile(2000);
                        opusPlayer.pause();
                        convert_To_WAV();
                        gifImageView.setVisibility(View.INVISIBLE);
                        IMG_Gif_Place.setVisibility(View.VISIBLE);
                        Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.play));

                        // The Cancel button only dismisses the dialog; the shown code does not
                        // stop the running Decode_Task or the MP3 conversion.
                        progressDialog = new ProgressDialog(Converting_Activity.this);

                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()

                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                progressDialog.dismiss();
                            }
                        });
                        // Not cancelable, so the back key or a tap outside cannot close it; only
                        // Cancel or the end of the conversion does.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("Processing....");
                        progressDialog.setMessage("Converting to MP3.......");
                        progressDialog.show();
                    }
                }
            }
        });

        // Second choice after the AdMob interstitial; its dismissal callback runs the same pending
        // action.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fintrestail));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloaded on every dismissal before the pending action runs, so a later call can
                // show it again.
                interstitialAd.loadAd();
                if(pendingAction.equals("a1")){
                    finish();
                }else if(pendingAction.equals("a2")){
                    {
                        pauseState=1;
                        opusPlayer.seekOpusFile(2000);
                        opusPlayer.pause();
                        convert_To_WAV();
                        gifImageView.setVisibility(View.INVISIBLE);
                        IMG_Gif_Place.setVisibility(View.VISIBLE);
                        Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.play));

                        progressDialog = new ProgressDialog(Converting_Activity.this);

                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()

                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                progressDialog.dismiss();
                            }
                        });
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("Processing....");
                        progressDialog.setMessage("Converting to MP3.......");
                        progressDialog.show();
                    }
                }
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Load the interstitial ad
        interstitialAd.loadAd();


        progressDialog = new ProgressDialog(this);

        ImageView back_btn = findViewById(R.id.back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingAction="a1";
                displayInterstitial();
            }
        });

        // Prepares the converter library before convert_To_MP3 uses it; both callbacks are empty,
        // so a load failure surfaces only when a conversion fails.
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(Exception error) {
            }
        });

        option = findViewById(R.id.option);
        option.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // outputChoice holds the choice: "a1" keeps both WAV and MP3, "a2" keeps
                // only the MP3 (the WAV is deleted), and "a3" keeps only the WAV. The default "a1"
                // matches the "both" option.
                if(checkedId==R.id.both){
                    outputChoice="a1";
                }else if(checkedId==R.id.mp3){
                    outputChoice="a2";
                }else if(checkedId==R.id.wav){
                    outputChoice="a3";
                }
            }
        });

        // Get the file path from the intent extras
        filePath = getIntent().getStringExtra("path");
        // The caller must supply the "path" extra; nothing here handles it being absent.
        tex_f_path.setText(filePath);

        // Example: "/sdcard/Voice/note.opus" gives "note.opus" here, and dropping the last five
        // characters gives "note", which names the WAV.
        fileName_with_Ext = filePath.substring(filePath.lastIndexOf("/") + 1);
        fileName = fileName_with_Ext.substring(0, fileName_with_Ext.length() - 5);

        Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.pause));

        File directory  = new File(outputFolder);

        // mkdir creates only the last level, so the parent directory must already exist.
        if(!directory.exists())
            directory.mkdir();

        Btn_Pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // pauseState tracks the button: 0 while playing, 1 while paused. Resuming calls play()
              // with the file path again instead of resuming from a saved position.
              if(pauseState==0){
                  Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.play));
                  opusPlayer.pause();
                  IMG_Gif_Place.setVisibility(View.VISIBLE);
                  gifImageView.setVisibility(View.INVISIBLE);
                  pauseState=1;
              }else{
                  Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                  opusPlayer.play(filePath);
                  IMG_Gif_Place.setVisibility(View.INVISIBLE);
                  gifImageView.setVisibility(View.VISIBLE);
                  pauseState=0;
              }
            }
        });

        Btn_Convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingAction="a2";
                displayInterstitial();
            }
        });
        // Started after the listeners are set, and playing matches pauseState 0 and the pause icon
        // set above.
        startPlayer();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (opusPlayer.isWorking())
                { }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // After a 100 ms delay, the bar's maximum is refreshed from the player's duration
                // and the player is moved to the bar's current progress.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        int total = (int) opusPlayer.getDuration();
                        Converting_Activity.this.seekBar.setMax(total);
                        int progress = Converting_Activity.this.seekBar.getProgress();
                        seekBar.setProgress(progress);
                        opusPlayer.seekOpusFile(progress);
                    } // end run()
                }, 100); // end Handler
            } // end onStartTrackingTouch

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the player moves to where the thumb was let go.
                opusPlayer.seekOpusFile(seekBar.getProgress());
            }
        });
    } // end onCreate()

    /**
     * Takes the shared player on first use, starts playback of filePath, shows the total duration
     * and starts the once-a-second update loop.
     */
    private void startPlayer()
    {
        if (opusPlayer == null)
        {  opusPlayer = OpusPlayer.getInstance(); }

        opusPlayer.play(filePath);
        // Set before updatePlayer so its first pass fills in the bar and the elapsed time straight
        // away.
        is_playing = true;
        long duration = opusPlayer.getDuration();
        tex_duration.setText(Utility.getTimeDisplay(duration));
        updatePlayer();
    }

    /**
     * Refreshes the bar and clock when is_playing is set, then schedules itself again one second
     * later for as long as the player reports it is working.
     */
    public void updatePlayer()
    {
        if(is_playing)
        {
            int total = (int)opusPlayer.getDuration() ;
            seekBar.setMax(total);
            int progress = (int)opusPlayer.getPosition() ;
            tex_start_time.setText(Utility.getTimeDisplay(progress));
            seekBar.setProgress(progress);
        }
        // Create a handler to postDelayed the updates
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Function will returns true if player currently playing
                if(opusPlayer.isWorking())
                {
                    // Each pass posts a single new runnable, so only one update chain runs per
                    // startPlayer call.
                    updatePlayer(); // Recursive call
                }
                else
                {
                    // Audio is not playing
                    int total = (int)opusPlayer.getDuration() ;
                    seekBar.setMax(total);
                    // Clearing the flag makes any later updatePlayer call skip the refresh until
                    // startPlayer sets it again.
                    is_playing = false;
                    // Example: with a duration of 90000 the bar is set to 90000 of 90000 and the
                    // clock shows the full length, as if playback reached the end.
                    int progress = seekBar.getMax();
                    tex_start_time.setText(Utility.getTimeDisplay(progress));
                    seekBar.setProgress(progress);

                } // end else
            }
        }, 1000); // end postDelayed()
    }

    /**
     * Tries the AdMob interstitial first and the Facebook one second. If neither is ready, both
     * are reloaded and the pending action runs straight away, so back and convert never wait on an
     * ad.
     */
    public  void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // The null check keeps this safe to call even if the Facebook object was never
            // created.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }else{
                // Both interstitials are re-requested so a later back or convert tap may get one,
                // while the current action proceeds without an ad.
                interstitialAd.loadAd();
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            if(pendingAction.equals("a1")){
                finish();
            }else if(pendingAction.equals("a2")){
                {
                    pauseState=1;
                    // Playback is paused before decoding starts, and the button is switched to the
                    // play icon to match pauseState=1.
                    opusPlayer.seekOpusFile(2000);
                    opusPlayer.pause();
                    convert_To_WAV();
                    gifImageView.setVisibility(View.INVISIBLE);
                    IMG_Gif_Place.setVisibility(View.VISIBLE);
                    Btn_Pause.setImageDrawable(getResources().getDrawable(R.drawable.play));

                    // Here "this" is the activity itself, since this code is not inside a
                    // listener.
                    progressDialog = new ProgressDialog(this);

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()

                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            progressDialog.dismiss();
                        }
                    });
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle("Processing....");
                    progressDialog.setMessage("Converting to MP3.......");
                    progressDialog.show();
                }
                }
            }
        }
    }

    /**
     * Decodes the source into "<outputFolder>/<fileName>.wav" off the UI thread. For "a1" and "a2"
     * it then hands the WAV to the MP3 converter; for "a3" the WAV is the final output.
     */
    private class Decode_Task extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            File folder = new File(outputFolder);
            // Example: a fileName of "note" gives "<external storage>/OPUS To MP3
            // Converter/note.wav"; File's string form drops the trailing slash, so exactly one "/"
            // is added.
            wavPath = folder+"/"+fileName + ".wav";
            // A result of 0 counts as success; any other value shows the failure toast and skips
            // the MP3 step.
            int result = opusTool.decode(filePath , wavPath , null);
            if(result == 0)
            { //Success
                if (outputChoice.equals("a1")){
                    // "a1" and "a2" make the same call; they differ only in the MP3 success
                    // callback, where "a2" deletes the WAV.
                    convert_To_MP3(wavPath);
                }else if (outputChoice.equals("a2")){
                    convert_To_MP3(wavPath);
                }
                else if (outputChoice.equals("a3")){

                }

            }
            else
            { //Failed
                // Toasts must be shown on the UI thread
                Converting_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Converting_Activity.this,"Converting failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
            protected void onProgressUpdate(Integer... progress) {

            }

            /**
             * Runs on the UI thread after decoding. Only "a3" finishes here, because for "a1" and
             * "a2" the MP3 callback closes the dialog and the screen.
             */
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);
                if (outputChoice.equals("a1")){

                }else if (outputChoice.equals("a2")){

                }
                else if (outputChoice.equals("a3")){
                    progressDialog.dismiss();
                    Converting_Activity.this.finish();
                    // From KitKat the file is scanned by its file URI; earlier versions broadcast
                    // a media-mounted intent built from the path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //Media Scaning
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(wavPath));
                        mediaScanIntent.setData(contentUri);
                        Converting_Activity.this.sendBroadcast(mediaScanIntent);
                    } else {
                        final Intent intent = new Intent(
                                Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse(wavPath));
                        sendBroadcast(intent);
                    }
                }
            }
    }
    /**
     * Stops the player, so playback and its updates end with the screen. Only the Facebook ad
     * objects are destroyed here; the AdMob views are not touched.
     */
    public void onDestroy() {
        // The player is stopped first, so playback and its updates end together with the screen.
        opusPlayer.stop();
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Each call starts a new Decode_Task; no check stops two decodes of the same file from
     * overlapping.
     */
    private void convert_To_WAV() {
        new Decode_Task().execute();
    }

    /**
     * Encodes the given WAV to MP3 through AndroidAudioConverter; the result reaches this activity
     * only through the callback built below.
     */
    private void convert_To_MP3(final String wavFilePath) {
        final File wav_File = new File(wavFilePath);

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                Toast.makeText(Converting_Activity.this, "Converting is complete. Output file is: " + convertedFile,
                        Toast.LENGTH_LONG).show();
                if (outputChoice.equals("a1")){

                }else if (outputChoice.equals("a2")){
                    // Only the MP3-only choice removes the intermediate WAV; the return value of
                    // delete is not checked.
                    wav_File.delete();
                }
                else if (outputChoice.equals("a3")){

                }
                // The dialog is closed and the screen finished before the scan broadcast, which
                // still goes out through the activity's context.
                progressDialog.dismiss();
                Converting_Activity.this.finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //Media Scaning
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The scan targets the MP3 that the library reports, not the WAV.
                    Uri contentUri = Uri.fromFile(convertedFile);
                    mediaScanIntent.setData(contentUri);
                    Converting_Activity.this.sendBroadcast(mediaScanIntent);
                } else {
                    final Intent intent = new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse(convertedFile.getPath()));
                    sendBroadcast(intent);
                }
            }
            @Override
            public void onFailure(Exception error) {
                // Only a toast is shown on failure; the dialog stays open until its Cancel button
                // is pressed.
                Toast.makeText(Converting_Activity.this, "Converting Failed.....",
                        Toast.LENGTH_LONG).show();
            }
        };

        AndroidAudioConverter.with(this)
                .setFile(wav_File) // WAV file to convert
                .setFormat(AudioFormat.MP3)
                .setCallback(callback)
                .convert();
    }

    /**
     * Must run after setContentView and before onCreate sets listeners or text on these views.
     */
    private void initViews()
    {
        Btn_Pause = findViewById(R.id.pause);
        seekBar = findViewById(R.id.seekbar);
        tex_f_path = findViewById(R.id.txt_path);
        tex_duration = findViewById(R.id.duration);
        tex_start_time = findViewById(R.id.start_duration);
        Btn_Convert = findViewById(R.id.convert);
        gifImageView = findViewById(R.id.gif);
        IMG_Gif_Place = findViewById(R.id.img);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        opusPlayer.stop();
        pendingAction="a1";
        displayInterstitial();
    }
}
