/*
 * Keeps a local SQLite copy of the signed-in user, the available menu and the cart in three
 * tables. A login response goes through parseResponse into addUser. A menu response goes through
 * storeMenu, which calls addMenuItem once per available item. The cart changes one unit at a time
 * through addCartItem and removeCartItem. The readers rebuild MenuItem, Category and CartItem
 * objects from the rows. getCartItems joins the cart to the menu on menu_id, so a cart row only
 * appears while its menu item is stored.
 */
package com.selneria.admin.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selneria.admin.myapplication.Config.AppConfig;
import com.selneria.admin.myapplication.models.CartItem;
import com.selneria.admin.myapplication.models.Category;
import com.selneria.admin.myapplication.models.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLiteHandler extends SQLiteOpenHelper {
	
	private static final String TAG = SQLiteHandler.class.getSimpleName();
	
	// All Static variables

	// Database Version
	private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "Selneria";
 
    // Table Names
    private static final String TABLE_MENU_ITEM = "menu_items";
    private static final String TABLE_CART = "cart_items";
    private static final String TABLE_USER = "users";
 
    // Login Table Columns names
    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    /**
     * Holds the server's user id, which is separate from the local row key kept in the _id column.
     */
    private static final String KEY_UID = "id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_MOBILE = "mobile";

    // Menu Item Table Columns names
    private static final String KEY_ITEM_ID = "menu_id";
    private static final String KEY_ITEM_NAME = "item_name";
    private static final String KEY_ITEM_PRICE = "item_price";
    private static final String KEY_ITEM_VEG = "item_veg";
    private static final String KEY_ITEM_CAT = "item_category";
    /**
     * Used only by the cart table, which keeps a menu_id and a count instead of a copy of the
     * item.
     */
    private static final String KEY_QUAN = "quantity";

    
    
    public SQLiteHandler( Context context ){
    	super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

	@Override
	public void onCreate( SQLiteDatabase db ) {
		 // Every table has an integer _id key, and the menu and cart tables both carry menu_id,
		 // which getCartItems joins on. Prices and the veg flag are stored as text and are parsed
		 // when read back.
		 String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + "("
		            + KEY_ID + " INTEGER PRIMARY KEY, "
		 			+ KEY_NAME + " VARCHAR, "
		            + KEY_EMAIL + " VARCHAR, "
		            + KEY_UID + " VARCHAR, "
		 			+ KEY_TOKEN + " VARCHAR, "
		            + KEY_MOBILE + " VARCHAR "
		            + " " + " )";
		
		db.execSQL(CREATE_USER_TABLE);
		
		String CREATE_MENU_TABLE = "CREATE TABLE " + TABLE_MENU_ITEM + "("
	            + KEY_ID + " INTEGER PRIMARY KEY, "
	 			+ KEY_ITEM_ID + " VARCHAR, "
	            + KEY_ITEM_NAME + " VARCHAR, "
	            + KEY_ITEM_PRICE + " VARCHAR, "
	 			+ KEY_ITEM_VEG + " VARCHAR, "
	            + KEY_ITEM_CAT + " VARCHAR "
	            + " " + " )";
	
		db.execSQL(CREATE_MENU_TABLE);

		// menu_id is not declared unique here; addCartItem keeps one row per item by updating the
		// row it finds instead of inserting another.
		String CREATE_CART_TABLE = "CREATE TABLE " + TABLE_CART + "("
				+ KEY_ID + " INTEGER PRIMARY KEY, "
				+ KEY_ITEM_ID + " VARCHAR, "
				+ KEY_QUAN + " INTEGER "
				+ " " + " )";
		db.execSQL(CREATE_CART_TABLE);

		Log.d(TAG, "Database tables created");
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		
		// Upgrades keep no data: all three tables are dropped and then rebuilt by onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MENU_ITEM);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CART);
		onCreate(db);
		
	}
	

	/**
	 * Returns false when insert reports -1. Rows are only ever added, so logging in again without
	 * deleteUsers leaves several user rows, and the readers take the first one.
	 */
	public boolean addUser(String name, String email, String uid, String token, String mobile ){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put( KEY_NAME, name );
		values.put( KEY_EMAIL, email );
		values.put( KEY_UID, uid );
		values.put( KEY_TOKEN, token);
		values.put( KEY_MOBILE, mobile);
		
		Log.d(TAG, values.toString());
		
		long id = db.insert(TABLE_USER, null, values);
		db.close(); // Closing database connection
		 
        Log.d(TAG, "New user inserted into sqlite: " + id);
		return (id != -1);
	}
	

	/**
	 * Requires token at the top level and _id, name and email inside user; a missing key throws,
	 * is caught here and gives false. mobile is optional and defaults to an empty string. The
	 * server's _id is stored in the id column.
	 */
	public boolean parseResponse( JSONObject jsonData ) {
		
		try {
			String token = jsonData.getString("token");
			JSONObject userInfo = jsonData.getJSONObject("user");
			String id = userInfo.getString("_id");
			String name = userInfo.getString("name");
			String email = userInfo.getString("email");
			String mobile = "";
			if( userInfo.has("mobile"))
				mobile = userInfo.getString("mobile");
			
			Log.d(TAG,id);
			
			return addUser( name, email, id, token, mobile );
		} catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}
				
	}
	
	/**
	 * Writes name, mobile and _id to every user row, because the where clause is null. Unlike
	 * parseResponse, mobile is required here, so its absence returns false. The update count is
	 * not checked, so this returns true even when no user row exists.
	 */
	public boolean parseProfile( JSONObject profileObj ) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put( KEY_NAME, profileObj.getString("name") );
			values.put( KEY_MOBILE, profileObj.getString("mobile") );
			values.put( KEY_UID, profileObj.getString("_id") );
			
			db.update(TABLE_USER, values, null, null);
			
			db.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Returns an empty map when no user is stored. Otherwise it reads only the first row and finds
	 * each column by name in the cursor's column list. The _id entry carries the local row key,
	 * not the server id.
	 */
	public HashMap<String, String> getUserDetails() {
		
		// Retrieve all the user attributes
			
		HashMap<String, String> user = new HashMap<String, String>();
		String selectQuery = "SELECT  * FROM " + TABLE_USER;
		 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		List<String> columns = Arrays.asList( cursor.getColumnNames() );
		
		Log.d( TAG, columns.toString() );
		
		// Move to first row
		cursor.moveToFirst();

		// On an empty table moveToFirst leaves no current row, so this count check guards the
		// reads.
		if (cursor.getCount() > 0) {
			user.put( "name", cursor.getString( columns.indexOf( KEY_NAME ) ) );
			user.put( "email", cursor.getString( columns.indexOf( KEY_EMAIL ) ) );
			user.put( "mobile", cursor.getString( columns.indexOf( KEY_MOBILE ) ) );
			user.put( KEY_ID, cursor.getString( columns.indexOf( KEY_ID ) ) );
		}
		cursor.close();
		db.close();
		
		// return user
		Log.d(TAG, "Fetching user from Sqlite: " + user.toString());
		
		return user;
	}
	
	public void deleteUsers() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Delete All Rows
		db.delete( TABLE_USER, null, null );
		db.close();
		
		Log.d(TAG, "Deleted all user info from sqlite");
	}

	/**
	 * Empties the cart along with the menu; cart rows whose menu item is gone would drop out of
	 * getCartItems' inner join anyway.
	 */
	public void clearMenu() {
		SQLiteDatabase db = this.getWritableDatabase();

		// Delete All Rows
		db.delete( TABLE_MENU_ITEM, null, null );
		db.delete( TABLE_CART, null, null );
		db.close();
	}
	
	/**
	 * Counts every row, so it reports more than 1 when repeated logins have added extra user rows.
	 */
	public long getUserCount() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		long numRows = DatabaseUtils.queryNumEntries( db, TABLE_USER );
		db.close();
		
		return numRows;
	}
	
	/**
	 * colName is pasted into the SQL text, so it must be a real column name. With no user row this
	 * returns AppConfig.ERROR instead of null.
	 */
	public String getUserAttr( String colName ) {
		
		String query = "SELECT " + colName + " FROM " + TABLE_USER;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery( query, null );
		
		Log.d( TAG, query );
		
		cursor.moveToFirst();
		
		Log.d( TAG, cursor.toString() );
		
		String ret = AppConfig.ERROR;  

		if (cursor.getCount() > 0) {
			// Only one column is selected, so index 0 is the requested attribute from the first
			// row.
			ret = cursor.getString( 0 ); 
		}
		cursor.close();
		db.close();
		
		return ret;
	}
	
	/**
	 * Sets the given column on every user row, since no where clause is passed; colName must name
	 * a column of the user table.
	 */
	public void updateUserAttr( String colName, String data ) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues values = new ContentValues();
		values.put( colName, data );
		
		db.update( TABLE_USER, values, null, null );
		
		db.close();
	}
	
	public void updateMultipleUserAttr( String[] colName, String data[] ) {

		// Mismatched lengths return without writing anything. For example, {name, mobile} with {A,
		// B} sets both columns in one update.
		if( colName.length != data.length ) return;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues values = new ContentValues();
		for( int i = 0; i < colName.length; i += 1  )
			values.put( colName[i], data[i] );
		
		db.update( TABLE_USER, values, null, null );
		
		db.close();
	}
	
	
// Menu items
	
	public boolean addMenuItem(String id, String name, String price, String veg, String category ){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();

		values.put( KEY_ITEM_ID, id );
		values.put( KEY_ITEM_NAME, name );
		values.put( KEY_ITEM_PRICE, price );
		values.put( KEY_ITEM_VEG, veg);
		values.put( KEY_ITEM_CAT, category);
		
		// A result of -1 means the insert failed and becomes a false return.
		long insertedId = db.insert( TABLE_MENU_ITEM, null, values );
		db.close(); // Closing database connection
		 
		Log.d(TAG, "New user inserted into sqlite: " + insertedId);
		return ( insertedId != -1 );
	}
	
	/**
	 * Walks Menu.categories[].items[] and stores each item whose availability is true, tagging it
	 * with its category's name. A null or absent Menu counts as success with nothing stored. Null
	 * categories, item lists and items are skipped. The first failed insert stops the walk with
	 * false and leaves the earlier items stored. Old rows are not cleared here, so storing twice
	 * duplicates items unless clearMenu runs in between.
	 */
	public boolean storeMenu( JSONObject jsonData ) {

		try {
			if( !jsonData.isNull( "Menu" ) ) {
				JSONObject menuObj = jsonData.getJSONObject("Menu");
				JSONArray categories = menuObj.getJSONArray("categories");

				for (int j = 0; j < categories.length(); j += 1) {
					if (!categories.isNull(j)) {

						JSONObject category = categories.getJSONObject(j);

						if (!category.isNull("items")) {
							JSONArray itemsArray = category.getJSONArray("items");

							for (int i = 0; i < itemsArray.length(); i += 1) {

								Log.d(TAG, itemsArray.get(i).toString());

								if (!itemsArray.isNull(i)) {

									JSONObject item = itemsArray.getJSONObject(i);

									// An item without availability makes getBoolean throw, which
									// ends the whole store with false.
									if (item.getBoolean("availability")) {
										String id = item.getString("_id");
										String name = item.getString("name");
										String price = item.getString("price");
										String veg = item.getString("veg");

										if (!addMenuItem(id, name, price, veg, category.getString("name")))
											return false;
									}
								}
							}
						}
					}
				}

				Log.d(TAG, "Menu stored successfully");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		
	}
	
	/**
	 * category is matched exactly against the stored category name.
	 */
	public ArrayList<MenuItem> getCategoryItems( String category ) {
		
		ArrayList<MenuItem> ans = new ArrayList<MenuItem>();
		
		// The category is bound as a query argument rather than pasted into the SQL text.
		String query = String.format( Locale.UK, "SELECT * FROM %s WHERE %s = ?", TABLE_MENU_ITEM, 
				KEY_ITEM_CAT );
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery( query, new String[]{category} );
		
		List<String> columns = Arrays.asList( cursor.getColumnNames() );
		
		// Move to first row
		cursor.moveToFirst();

		while( !cursor.isAfterLast() ) {
			MenuItem item = new MenuItem();
			item.setId( cursor.getString( columns.indexOf( KEY_ITEM_ID ) ) );
			item.setName( cursor.getString( columns.indexOf( KEY_ITEM_NAME ) ) );
			String price = cursor.getString( columns.indexOf( KEY_ITEM_PRICE ) );
			// A stored price that is not numeric throws NumberFormatException here, and this
			// method does not catch it.
			item.setPrice( Float.parseFloat( price ) );
			String veg = cursor.getString( columns.indexOf( KEY_ITEM_VEG ) );
			// Only the spellings true, True and TRUE count as vegetarian; any other text, such as
			// 1 or tRue, gives false.
			if( veg.equals("true") || veg.equals("True") || veg.equals("TRUE") )
				item.setVeg( true );
			else
				item.setVeg( false );
			
			ans.add( item );
			
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		
		return ans;
	}
	
	/**
	 * DISTINCT gives one Category per stored category name. The query has no ORDER BY, so the
	 * order is whatever SQLite returns.
	 */
	public ArrayList<Category> getCategoryNames() {
		ArrayList<Category> titles = new ArrayList<Category>();
		
		String query = String.format(Locale.UK, "SELECT DISTINCT %s FROM %s", 
				KEY_ITEM_CAT, TABLE_MENU_ITEM );
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery( query, null );
		
		// Move to first row
		cursor.moveToFirst();

		while( !cursor.isAfterLast() ) {
			titles.add( new Category( cursor.getString(0) ) );
			
			cursor.moveToNext();
		}
		
		cursor.close();
		db.close();
		
		return titles;
	}

	/**
	 * Returns the item's new count: 1 when it is first added, otherwise the old count plus one, so
	 * a row at 2 becomes 3 and 3 is returned. The id is not checked against the menu table.
	 */
	public int addCartItem( String id ) {
		SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format( Locale.UK, "SELECT %s FROM %s WHERE %s = ?",
				KEY_QUAN, TABLE_CART, KEY_ITEM_ID );
		Cursor cursor = db.rawQuery( query, new String[]{ id } );
		cursor.moveToFirst();

		int returnVal;
		// If not in the cart, add the item
		if( cursor.getCount() == 0 ) {
			ContentValues values = new ContentValues();

			values.put( KEY_ITEM_ID, id );
			values.put( KEY_QUAN, 1 );
			db.insert( TABLE_CART, null, values );

			returnVal = 1;
		} else {
			int quant = cursor.getInt(0);

			ContentValues values = new ContentValues();
			values.put( KEY_QUAN, quant + 1 );
			db.update( TABLE_CART, values, String.format("%s = ?", KEY_ITEM_ID), new String[]{id} );

			returnVal = quant + 1;
		}

		cursor.close();
		db.close();

		return returnVal;
	}

	/**
	 * Returns -1 when the item is not in the cart. Removing the last unit deletes the row rather
	 * than keeping it at zero, and returns 0. Otherwise it returns the lowered count, so 3 becomes
	 * 2.
	 */
	public int removeCartItem( String id ) {
		SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format( "SELECT %s FROM %s WHERE %s = ?",
				KEY_QUAN, TABLE_CART, KEY_ITEM_ID );
		Cursor cursor = db.rawQuery( query, new String[]{id} );
		cursor.moveToFirst();

		int returnVal;
		if( cursor.getCount() == 0 ) {
			returnVal = -1;
		} else {
			int quant = cursor.getInt(0);

			if( quant == 1 ) {
				db.delete( TABLE_CART, String.format("%s = ?", KEY_ITEM_ID), new String[]{id} );
				returnVal = 0;
			} else {
				ContentValues values = new ContentValues();
				values.put( KEY_QUAN, quant - 1 );
				db.update( TABLE_CART, values, String.format("%s = ?", KEY_ITEM_ID), new String[]{id} );
				returnVal = quant - 1;
			}
		}

		cursor.close();
		db.close();

		return returnVal;
	}

	public ArrayList<CartItem> getCartItems() {
		ArrayList<CartItem> result = new ArrayList<CartItem>();

		// Both tables have _id and menu_id columns, so the joined cursor repeats those names.
		// indexOf and getColumnIndex each settle on one of the two menu_id columns, and the join
		// condition makes both hold the same value.
		String query = String.format( "SELECT * FROM %s INNER JOIN %s ON %s.%s = %s.%s",
				TABLE_CART, TABLE_MENU_ITEM, TABLE_CART, KEY_ITEM_ID, TABLE_MENU_ITEM,
				KEY_ITEM_ID );
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery( query, null );

		List<String> columns = Arrays.asList( cursor.getColumnNames() );
		cursor.moveToFirst();

		while( !cursor.isAfterLast() ) {

			CartItem entry = new CartItem();
			MenuItem item = new MenuItem();
			item.setId(cursor.getString(cursor.getColumnIndex(KEY_ITEM_ID)));
			item.setName(cursor.getString(columns.indexOf(KEY_ITEM_NAME)));
			item.setPrice(Float.parseFloat(cursor.getString(columns.indexOf(KEY_ITEM_PRICE))));
			// Unlike getCategoryItems, this uses Boolean.parseBoolean, which accepts true in any
			// letter case.
			item.setVeg(Boolean.parseBoolean(cursor.getString(columns.indexOf(KEY_ITEM_VEG))));

			entry.setMenuItem( item );
			entry.setCount( cursor.getInt( columns.indexOf( KEY_QUAN ) ) );
			// The value is count times unit price, so 3 units at 40.5 give 121.5.
			entry.setValue( entry.getCount() * entry.getMenuItem().getPrice() );

			result.add( entry );

			cursor.moveToNext();
		}

		cursor.close();
		db.close();


		return result;
	}

	/**
	 * Returns 0 for an item that is not in the cart, where removeCartItem returns -1 for the same
	 * case.
	 */
	public int getQuantityOfItem( String id ) {

		SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format( "SELECT %s FROM %s WHERE %s = ?",
				KEY_QUAN, TABLE_CART, KEY_ITEM_ID );
		Cursor cursor = db.rawQuery( query, new String[]{id} );
		cursor.moveToFirst();

		int returnVal;
		if( cursor.getCount() == 0 ) {
			returnVal = 0;
		} else {
			returnVal = cursor.getInt(0);
		}

		cursor.close();
		db.close();

		return returnVal;
	}
}
