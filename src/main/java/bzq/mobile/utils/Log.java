/*
 * Adds to the SMCCore library logger a helper that collects logs and offers them by email. sendLog
 * first asks SMCCore to extract its logs. It then opens an email chooser with a fixed recipient,
 * subject and body, attaching Logs.zip from the external storage root.
 */
package bzq.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

import java.io.File;

public class Log extends com.smccore.util.Log
{
	public static void sendLog(Context context) 
	{
		// The Runnable is run directly below, so all of this executes on the caller's thread.
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";       
				final String LOG_ZIP = SDCARD_DIR +  "Logs.zip";

				try
				{
					// An extraction failure is only logged, and the email intent is still sent
					// with whatever file exists at LOG_ZIP.
					SMCCore.extractLogs();
				} 
				catch (SMCException e)
				{
				  android.util.Log.println(android.util.Log.ERROR,"netclient",e.getMessage());
				}
				
		        final String emailTo = "logs@support.example";
		        final String subject = "IPass logs";
		        final String body = "zip file included";
		      
		        final Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("message/rfc822");
		        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailTo});
		        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		        intent.putExtra(Intent.EXTRA_TEXT   , body);
		        // FLAG_ACTIVITY_NEW_TASK on the intent and the chooser lets this start from a
		        // non-Activity context.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        final Uri uri = Uri.fromFile(new File(LOG_ZIP));
		        intent.putExtra(Intent.EXTRA_STREAM, uri);
		        context.startActivity(Intent.createChooser(intent,"CHOOSE EMAIL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		        
			}
		};
		
		r.run();
	
	}

}
