/*
 * Chooses one of three flows from the FROM extra: a "Recording Complete" dialog, screen-capture
 * consent for screenshots, or a timed recording start. In the recording flow it asks for
 * screen-capture consent and binds RecordService at the same time. The binding gives the service
 * the full display size and density. The consent result becomes a MediaProjection that is handed
 * to the same service, and a countdown then starts recording. The service reference is kept in a
 * static field that MainActivity also reads, and the projection must be set before the countdown's
 * onFinish calls startRecording.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;
import com.fenbevio.quickvideocallrec.utils.ScreenshotManager;
import com.fenbevio.quickvideocallrec.utils.Util;

public class Empty extends AppCompatActivity {
   private static final String TAG = "Empty";
   /**
    * Request codes that tell onActivityResult which consent prompt it is answering.
    */
   private final int RECORD_REQUEST_CODE = 202;
   private final int SCREENSHOT_REQ = 101;
   /**
    * Null until onServiceConnected runs, and static so other activities reach the same service
    * instance.
    */
   public static RecordService recordService;
   private MediaProjection mediaProjection;
   private MediaProjectionManager projectionManager;
   /**
    * Countdown length in milliseconds, filled by loadPref.
    */
   private int count;
   private boolean fromVideoCallService;
   private TextView countTv;
   /**
    * True while the countdown ticks, so onBackPressed can refuse to leave.
    */
   private boolean isCounting = false;
   private final ServiceConnection connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
         DisplayMetrics met = new DisplayMetrics();
         // getRealMetrics includes the system bars, so the service gets the full physical screen
         // size rather than the app window size.
         Empty.this.getWindowManager().getDefaultDisplay().getRealMetrics(met);
         Empty.recordService = ((RecordService.RecordBinder)binder).getRecordService();
         Empty.recordService.setConfig(met.widthPixels, met.heightPixels, met.densityDpi);
      }

      public void onServiceDisconnected(ComponentName name) {
         Toast.makeText(Empty.this, "Services is disconnected ", Toast.LENGTH_SHORT).show();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_empty);
      this.countTv = this.findViewById(R.id.count_tv);
      // The extra is a precondition: switching on a null String throws before any branch runs.
      String from = this.getIntent().getStringExtra(Util.Constants.FROM);
      switch (from){
         case Util.Constants.F_DIALOG:
            this.showDialog();
            break;
         case Util.Constants.F_SCREENSHOT:
            this.getProjection();
            break;
         default:
            // Every value other than the dialog and screenshot constants lands here. Only
            // F_VIDEO_CALL marks the start as coming from the video-call service, which later
            // decides whether the floating control is posted.
            this.fromVideoCallService = from.equals(Util.Constants.F_VIDEO_CALL);
            this.projectionManager = (MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = this.projectionManager.createScreenCaptureIntent();
            // The consent prompt and the bind start together, and the result handler uses
            // recordService as set by the bind callback.
            this.startActivityForResult(permissionIntent, RECORD_REQUEST_CODE);
            Intent intent = new Intent(this, RecordService.class);
            this.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            break;
      }
   }

   private void showDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Recording Complete");
      builder.setCancelable(true);
      builder.setPositiveButton("See Video", (dialog, id) -> {
         Intent intent = new Intent(Empty.this, PreviewActivity.class);
         intent.putExtra(Util.Constants.PATH, RecordService.outputPath);
         Empty.this.startActivity(intent);
         dialog.dismiss();
         Empty.this.finish();
      });
      builder.setNegativeButton("Cancel", (dialog, which) -> {
         dialog.cancel();
         Empty.this.finish();
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   private void loadPref() {
      SharedPreferences pref = this.getSharedPreferences(Util.Constants.SHARED_PREF, MODE_PRIVATE);
      // The stored value is in seconds, so a stored 3 gives 3000 ms. A missing key gives 0 ms, and
      // recording then starts almost at once.
      this.count = pref.getInt(Util.Constants.COUNT, 0) * 1000;
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any other request code, including the screenshot request, also reaches the finish()
      // branch below.
      if (RECORD_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
         Util.startService(this, RecordService.class);
         this.loadPref();
         // Both branches do the same three steps. On Q and later they run 200 ms after the result
         // instead of immediately.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (new Handler()).postDelayed(() -> {
               this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, data);
               Empty.recordService.setMediaProjection(this.mediaProjection);
               this.startCountDown();
            }, 200L);
         } else {
            this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, data);
            recordService.setMediaProjection(this.mediaProjection);
            this.startCountDown();
         }
      } else {
         this.finish();
      }

      // On success the consent result goes to ScreenshotManager and ServiceFloating is started
      // with FROM false. On refusal the screenshot-running flag is cleared with a synchronous
      // commit, so readers see it at once.
      if(SCREENSHOT_REQ == requestCode){
         if(resultCode == RESULT_OK){
            this.finish();
            ScreenshotManager.getInstance().setMediaProjectionResult(this, resultCode, data);
            Intent intent = new Intent(this, ServiceFloating.class);
            intent.putExtra(Util.Constants.FROM, false);
            this.startService(intent);
         }else{
            SharedPreferences.Editor prefEditor = this.getSharedPreferences(Util.Constants.SHARED_PREF, MODE_PRIVATE).edit();
            prefEditor.putBoolean(Util.Constants.SCREENSHOT_SERVICE_RUNNING, false);
            prefEditor.commit();
            finish();
         }
      }
   }

   private void startCountDown() {
      // Ticks every second for count ms. Example: count 3000 gives ticks near 3000, 2000 and 1000
      // ms. Integer division truncates, so a tick at 2999 ms shows 2.
      CountDownTimer countDown = new CountDownTimer(this.count, 1000L) {
         public void onTick(long millisUntilFinished) {
            if (millisUntilFinished <= 0L) {
               Empty.this.countTv.setVisibility(View.GONE);
            } else {
               Empty.this.countTv.setText(String.valueOf(millisUntilFinished / 1000L));
            }
            // Set on every tick and reset only in onFinish, so back stays blocked from the first
            // tick until recording begins.
            Empty.this.isCounting = true;
         }

         public void onFinish() {
            // Closes this activity and those below it in its task before recording begins.
            Empty.this.finishAffinity();
            // The video-call flag is passed before startRecording so the service knows which flow
            // started it.
            Empty.recordService.setFromVideoService(Empty.this.fromVideoCallService);
            Empty.recordService.startRecording();
            Empty.this.isCounting = false;
            // Only manual starts post ServiceFloating's static runnable. Video-call starts skip
            // it.
            if (!Empty.this.fromVideoCallService){
               ServiceFloating.handler.post(ServiceFloating.runnable);
            }
         }
      };
      countDown.start();
   }

   /**
    * Screenshot flow: only consent is requested here. The projection itself is built later by
    * ScreenshotManager from the result.
    */
   private void getProjection() {
      MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      Intent intent = mediaProjectionManager.createScreenCaptureIntent();
      this.startActivityForResult(intent, SCREENSHOT_REQ);
   }

   @Override
   protected void onDestroy() {
      // Only the recording branch binds, and only it sets projectionManager. A started
      // RecordService keeps running after the unbind.
      if (this.projectionManager != null) {
         this.unbindService(this.connection);
      }
      super.onDestroy();
   }

   public void onBackPressed() {
      // Ignores back while the countdown runs and behaves normally otherwise.
      if (!isCounting) super.onBackPressed();
   }
}
