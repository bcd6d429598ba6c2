/*
 * Stores the login flag, the auth token and the delivery charge in a private SharedPreferences
 * file, and writes each change with commit. The token and the delivery charge are only returned
 * while the login flag is set. After logout their getters give an empty string. setLogin(false)
 * also deletes the stored user rows through SQLiteHandler.
 */
package com.selneria.admin.myapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
	
	private static String TAG = SessionManager.class.getSimpleName();
	
	// Shared Preferences
	SharedPreferences pref;
	
	// Editor for Shared Preferences
	SharedPreferences.Editor editor;
	
	// Context
	Context _context;
	
	// Shared Preference mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	// Sharepreference file name
	private static final String PREF_NAME = "SelneriaLogin";
	
	// All Shared Preferences Keys
	private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
	private static final String KEY_TOKEN = "Token";
	private static final String KEY_DEL_CHARGE = "deliveryCharge";
	
	// Constructor
	public SessionManager(Context context ){
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}
	
	
	/**
	 * The flag is committed before the user rows are deleted. Passing true leaves the database
	 * untouched.
	 */
	public void setLogin( boolean isLoggedIn ){
		editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
		
		// Commit changes
		editor.commit();
		
		SQLiteHandler db = new SQLiteHandler( _context );
		
		if( !isLoggedIn ) {
			db.deleteUsers();
		}
		 
        Log.d(TAG, "User login session modified!");
	}
	
	public boolean isLoggedIn(){
		return pref.getBoolean(KEY_IS_LOGGED_IN, false);
	}
	
	public String getToken(){
		// Logging out does not remove the stored token; this check hides it instead.
		return isLoggedIn() ? pref.getString(KEY_TOKEN, "") : "";   
	}
	
	public void setToken( String token ){
		editor.putString( KEY_TOKEN, token );
		
		// Commit changes
		editor.commit();
	}

	public void setDeliveryCharge( String deliveryCharge ) {
		editor.putString( KEY_DEL_CHARGE, deliveryCharge );

		// Commit changes
		editor.commit();
	}

	public String getDeliveryCharge(){
		return isLoggedIn() ? pref.getString(KEY_DEL_CHARGE, "") : "";
	}
}
