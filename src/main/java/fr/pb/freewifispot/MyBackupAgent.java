/*
 * A backup agent that registers the "freewifispot" preferences and the default preferences file
 * under the "prefs" key. It also registers a file helper for the name "freewifispot". Because
 * getFilesDir is overridden to point at the databases directory, the file helper resolves that
 * name there.
 */
package fr.pb.freewifispot;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {
    
    final String PREFS = "freewifispot";
    final String DB_NAME = "freewifispot";
    final String PREFS_BACKUP_KEY = "prefs";
    
    @Override
    public void onCreate () {
    	Log.d(getClass().getName(), "backup agent");
        String DEFAULT_PREFS  = getPackageName() + "_preferences";
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper (this, PREFS, DEFAULT_PREFS);
        addHelper (PREFS_BACKUP_KEY, helper);
        FileBackupHelper hp = new FileBackupHelper(this, DB_NAME);
        addHelper(DB_NAME, hp);
    }
    
    @Override
    public File getFilesDir() {  
        File path = getDatabasePath(DB_NAME);  
        return path.getParentFile();  
    }
    
}
