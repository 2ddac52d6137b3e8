/*
 * Launch screen that routes the user to one of two screens. On Android 13 and later it first asks
 * for whichever of notification, microphone and media-image permissions are not yet granted.
 * startup() opens MainActivity when Helper reports enrollment info and opens AboutActivity
 * otherwise, launching each for a result. When that screen returns, onActivityResult finishes this
 * activity so it does not stay behind it. Both the permission-reply path and the no-prompt path
 * end in startup(). The lifecycle overrides only log to the "DCWorks" tag.
 */
package com.nordevan.dcworks;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nordevan.dcworks.helpers.Helper;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d("DCWorks","DCWorksLife onCreate StartActivity");
        // POST_NOTIFICATIONS and READ_MEDIA_IMAGES are runtime permissions only from API 33
        // (TIRAMISU), so older devices skip the prompt and route at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
            List<String> permissionsNeeded = new ArrayList<>();
            //If we have notifications turned off, pop a prompt to turn back on
            //If we have RECORD_AUDIO permission off, pop a prompt to turn back on
            //If we have READ_MEDIA_IMAGES permission off, pop a prompt to turn back on
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED){
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            // Only permissions not yet granted are requested. If all three are already held the
            // list is empty and startup() must be called directly, because no
            // onRequestPermissionsResult callback will arrive.
            if (permissionsNeeded.size() > 0) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 0);
            }else{
                startup();
            }
        }else{
            startup();
        }

    }
	@Override
	protected void onNewIntent(Intent intent){
		Log.d("DCWorks","DCWorksLife onNewIntent StartActivity");
		super.onNewIntent(intent);
	}
	@Override
	protected void onDestroy(){
		Log.d("DCWorks","DCWorksLife onDestroy StartActivity");
		super.onDestroy();
	}
	@Override
	protected void onStart(){
		Log.d("DCWorks","DCWorksLife onStart StartActivity");
		super.onStart();



	}

	@Override
	protected void onStop(){
		Log.d("DCWorks","DCWorksLife onStop StartActivity");
		super.onStop();
	}

	@Override
	protected void onResume(){
		Log.d("DCWorks","DCWorksLife onResume StartActivity");
		super.onResume();
	}



    /**
     * Both branches use request code 0 and rely on onActivityResult to close this screen once the
     * launched activity returns.
     */
    public void startup(){
        if (Helper.hasEnrollmentInfo(this)) { //Device has already been enrolled
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivityForResult(new Intent(this, MainActivity.class), 0);
        } else {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivityForResult(new Intent(this, AboutActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code and any result code closes this screen, so returning from MainActivity
        // or AboutActivity does not show the launcher again.
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0, len = grantResults.length; i < len; i++) {
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                break;
            }
        }
        // Routing continues whether or not every permission was granted; a denial only ends the
        // scan above early.
        startup();
    }
}
