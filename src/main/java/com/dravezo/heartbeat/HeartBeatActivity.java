/*
 * Builds a full-screen portrait screen that stacks a DrawOnTop overlay above a Preview view.
 * Preview is constructed with a reference to the overlay. Touching the overlay plays a sound,
 * zeroes the overlay's counters and flags, shifts its paint colors and sets m_firsttime. The
 * options menu can share the overlay's Favg value as text and then close the activity, or show one
 * of two informational dialogs. PlaySound keeps a single MediaPlayer, releasing the previous one
 * before creating the next, and onDestroy releases the last one.
 */
package com.dravezo.heartbeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.text.DateFormat;
import java.util.Calendar;

public class HeartBeatActivity extends Activity {
	///////////////////////////////////////////////////////////////////////////////////////
	//		Global declaration
	///////////////////////////////////////////////////////////////////////////////////////
	Preview mPreview;
	DrawOnTop mDrawOnTop;
	MediaPlayer mMedia = null;

	MenuItem[] mMenuList = new MenuItem[3];

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // These window settings are applied before setContentView, because requesting a window
        // feature after content has been added throws an exception.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        PlaySound(2);
        
        mDrawOnTop = new DrawOnTop(this);
        // The overlay is created first because Preview takes it as a constructor argument.
        mPreview = new Preview(this, mDrawOnTop);
        
        mDrawOnTop.setOnTouchListener(new View.OnTouchListener() {
        	
        	@Override
        	public boolean onTouch(View v, MotionEvent event) { 
        		// Only the initial press resets the overlay. Returning true for the other actions
        		// still consumes the whole gesture.
        		if(event.getAction() != MotionEvent.ACTION_DOWN)
        			return true;
        		
        		PlaySound(3);
        		
        		mDrawOnTop.m_rate = 0.0;
        		mDrawOnTop.m_delay = 0;
        		mDrawOnTop.m_cycle = 1;
        		mDrawOnTop.m_count = 0;
        		mDrawOnTop.m_c1 = false;
        		mDrawOnTop.m_c2 = false;
        		mDrawOnTop.m_c3 = false;
        		mDrawOnTop.m_c4 = false;
        		mDrawOnTop.m_c5 = false;
        		mDrawOnTop.m_c6 = false;


    			// The red component steps by 8 and wraps past 255. For example, 248 becomes 256,
    			// which resets to 0.
    			mDrawOnTop.m_lineR += 8;
    			if(mDrawOnTop.m_lineR > 255)
    				mDrawOnTop.m_lineR = 0;
    			

    			mDrawOnTop.linePaint1.setARGB(255, mDrawOnTop.m_lineR, 255 - mDrawOnTop.m_lineR, mDrawOnTop.m_lineR * 2);
    			mDrawOnTop.barPaint3.setARGB(255, 128 - mDrawOnTop.m_lineR, mDrawOnTop.m_lineR * 3, 255 - mDrawOnTop.m_lineR);

    			
        		// The overlay's own code reads this flag after the reset.
        		mDrawOnTop.m_firsttime = true;
        		
        		return true;
        	} 

        	
        }); 
        
        
        // Preview fills the content area and the overlay is added after it, so the overlay sits on
        // top and receives touches first.
        setContentView(mPreview);
        addContentView(mDrawOnTop, new ViewGroup.LayoutParams
        		(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
        
    }
    
    
    public boolean onPrepareOptionsMenu(Menu menu) { 
        // Android calls this each time the menu is about to be shown. Clearing it avoids duplicate
        // entries and refreshes the stored item references that onOptionsItemSelected compares
        // against.
        menu.clear();
        mMenuList[0] = menu.add("Share test result, then exit APP");
        mMenuList[1] = menu.add("All about heart rate");
        mMenuList[2] = menu.add("Target heart rate table");
        
        return super.onCreateOptionsMenu(menu);
    }    
    
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if(item == mMenuList[0])
		{
			shareResult();
			// The chooser is started before finish, so sharing proceeds after this activity
			// closes.
			finish();
		}
		else if(item == mMenuList[1])
		{
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("All About Heart Rate").setMessage("Your heart rate, or pulse, is the number of times your heart beats per minute. Normal heart rate varies from person to person. Knowing yours can be an important heart-health gauge.\n\nIf you’re sitting or lying and you’re calm, relaxed and aren’t ill, your heart rate is normally between 60 and 100\n\nSource: www.heart.org");
			builder2.create().show();
		}
		else if(item == mMenuList[2])
		{
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setTitle("Target Heart Rate Table").setMessage("Age     Target HR\t\tMAX HR\n\n20\t\t\t100-170\t\t\t200\n30\t\t\t95-162\t\t\t190\n40\t\t\t90-153\t\t\t180\n45\t\t\t88-149\t\t\t175\n50\t\t\t85-145\t\t\t170\n55\t\t\t83-140\t\t\t165\n60\t\t\t80-136\t\t\t160\n65\t\t\t78-132\t\t\t155\n70\t\t\t75-128\t\t\t150\n\nSource: www.heart.org") ;
			builder3.create().show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private Intent shareResult()
    {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "My heart rate is ";
			// The cast truncates Favg. For example, 72.9 gives "72 BMP. Tested @ ".
			String myBPM = String.format("%d BMP. Tested @ ", (int) mDrawOnTop.Favg);
			// The date and time are formatted in the device's default locale style and appended to
			// the share text.
			String mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
			shareBody += myBPM;
			shareBody += mydate;

			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Heart Rate Test Result");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			
			return sharingIntent;
    }
    
    public void PlaySound(int m_ID)
    {
        // Any earlier player is reset and released so that only one holds audio resources at a
        // time.
        if(mMedia != null){
        	mMedia.reset();
        	mMedia.release();
        	}
        switch(m_ID){
        case 1:
        	mMedia = MediaPlayer.create(this, R.raw.sound1);
            break;
        case 2:
        	mMedia = MediaPlayer.create(this, R.raw.sound2);
            break;
            
        case 3:
        	mMedia = MediaPlayer.create(this, R.raw.sound3);
            break;
            
        }
        mMedia.start();   
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // This frees the player created by the most recent PlaySound call.
        mMedia.release();
    }

	
}
