/*
 * Wraps an Android SQLite database whose file name comes from a caller-supplied suffix and holds
 * four tables: CP_LIST, CP_Type, RenWu and CZ_List. Callers construct the object, call open() to
 * create or open the file through the nested SQLiteOpenHelper, use the data methods, and finally
 * call close(). All data methods share the single writable handle mDb. Most setters query the
 * newest row for a key with LIMIT 1, update that row by its _id if one is found, and otherwise
 * insert a new row. Methods that return a Cursor hand it to the caller, who must close it.
 */
package com.dalbetix.Inc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyMdb {
	
	/**
	 * Static, so every instance shares it. The helper reads it when open() builds one, so it holds
	 * the suffix from whichever MyMdb constructor ran most recently.
	 */
	private static String DATABASE_NAME;

	private static final String TABLE_rw = "RenWu";
	private static final String TABLE_cp = "CP_LIST";
	private static final String TABLE_tur = "CP_Type";
	
	private static final String TABLE_cz = "CZ_List";

	/**
	 * _id is a row-id alias kept apart from the id key that the methods search by; because it is
	 * declared first, column 0 of a select * is always _id, and the update-by-_id code relies on
	 * that.
	 */
	private static final String CP = " CREATE TABLE IF NOT EXISTS  "+ TABLE_cp +
			" ( _id INTEGER PRIMARY KEY, id INT , name TEXT , name2 TEXT,   " +
			"jiage TEXT,  jifen INT,  danwei TEXT,   danwei2 TEXT,   " +
			"tur INT,  gl INT,  pic TEXT,   info TEXT,   num INT, yue INT, type INT, tsnum INT,  state TEXT, guige TEXT, yy TEXT);";
	
	private static final String Tur =" CREATE TABLE IF NOT EXISTS  "+ TABLE_tur +
			" ( _id INTEGER PRIMARY KEY, tid INT , name TEXT,  name2 TEXT);";
	
	private static final String renwu = " CREATE TABLE IF NOT EXISTS  "+ TABLE_rw +
			" ( _id INTEGER PRIMARY KEY, id TEXT, yid TEXT, hid TEXT, type TEXT, " +
			"text TEXT, fz INT,fzname TEXT, time TEXT,state INT);";

	private static final String CZ =" CREATE TABLE IF NOT EXISTS  "+ TABLE_cz +
			" ( _id INTEGER PRIMARY KEY, id INT , name TEXT,  ren TEXT, fwy TEXT,  " +
			"type TEXT,  state INT,  orderid TEXT);";
	

	private DatabaseHelper mDbHelper;
	/**
	 * Stays null until open() runs, and every data method dereferences it, so open() must be
	 * called first.
	 */
	private SQLiteDatabase mDb=null;
	/**
	 * Passed to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when a stored
	 * file has a lower version.
	 */
	private static int DATABASE_VERSION = 2 ;

	private final Context mContext;

	/**
	 * Creates the four tables on first open; each CREATE uses IF NOT EXISTS, so running it when
	 * the table already exists does nothing.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// DATABASE_NAME must already be set by the outer constructor, because the helper
			// captures it at this point.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(Tur);
			db.execSQL(CP);
			db.execSQL(renwu);
			db.execSQL(CZ);
			
			Log.e("MyMdb", "Upgrading database.-------------"+db.getVersion() +"-------------");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * 
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 * @param uid suffix of the database name
	 */
	public MyMdb(Context ctx,String uid) {
		this.mContext = ctx;
		// A uid of "abc" gives the file name MyDatabase_abc; since the field is static, building a
		// second instance with another uid changes the file that a later open() on either instance
		// uses.
		DATABASE_NAME = "MyDatabase_"+uid;
	}
	

	/**
	 * Open the database, creating it if it does not exist yet.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public MyMdb open() throws SQLException {
		// Builds a new helper on each call; getWritableDatabase creates the file and runs onCreate
		// when the file does not exist, and throws if it cannot be opened.
		mDbHelper = new DatabaseHelper(mContext); 
		mDb = mDbHelper.getWritableDatabase(); 
		return this; 
	}
	
	

	public void close() {
		// mDb still points at the closed handle afterwards, so data methods need another open()
		// before use.
		mDbHelper.close();
	}
	
	/**
	 * Returns null if open() has not run yet.
	 */
	public SQLiteDatabase getDatabase(){
		
		return mDb;
	}
	
	/**
	 * Updates the newest row whose id is fid, or inserts one when none matches. LIMIT 1 means at most
	 * one row changes even when several rows share the key.
	 */
	public void	SetCP_list2(String fid,String name,String name2,String pic,String jiage,String danwei,String danwei2,
			String tur,String guige,int num,int gl,int state,String yy){
		String sql = "select * from CP_LIST   where id = ?  order by _id desc Limit 1 ";
		
		// String.valueOf on a null String yields "null", so a null fid is searched as that literal
		// text rather than as SQL NULL.
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		// LIMIT 1 caps the result at one row, so the loop body runs at most once.
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				ContentValues initialValues = new ContentValues();
				
				initialValues.put("name", name);
				initialValues.put("name2", name2);        					
				initialValues.put("pic", pic);	
				initialValues.put("tur", tur);	
				initialValues.put("jiage", jiage);	
				initialValues.put("danwei", danwei);					
				initialValues.put("danwei2", danwei2);	
				initialValues.put("guige", guige);	
				initialValues.put("gl", gl);	
				initialValues.put("num", num);	
				initialValues.put("state", state);	
				initialValues.put("yy", yy);	
				
				// cur.getString(0) is _id, the first declared column.
				mDb.update(TABLE_cp, initialValues, "_id=" + cur.getString(0), null);
				
				initialValues.clear();
			}
		
			
		}
		else{
			// Only this insert branch writes id; jifen, info, yue, type and tsnum start as NULL,
			// and the update branch never changes id or those columns.
			ContentValues initialValues = new ContentValues();
			initialValues.put("id", fid);
			initialValues.put("name", name);
			initialValues.put("name2", name2);        					
			initialValues.put("pic", pic);	
			initialValues.put("tur", tur);	
			initialValues.put("jiage", jiage);	
			initialValues.put("danwei", danwei);					
			initialValues.put("danwei2", danwei2);
			initialValues.put("guige", guige);	
			initialValues.put("gl", gl);	
			initialValues.put("num", num);	
			initialValues.put("state", state);	
			initialValues.put("yy", yy);	
			
			mDb.insert(TABLE_cp, null, initialValues);
			initialValues.clear();
		}
		cur.close();
	}
	
	/**
	 * Returns the newest row's name when yy equals the exact string checked below, its name2 for
	 * any other value, or "" when no row has this id; yy must be non-null because equals is called
	 * on it.
	 */
	public String getCpName(String fid,String yy){
		String sql = "select * from CP_LIST   where id = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		String st = "";
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				if(yy.equals("简体中文")){
					st = cur.getString(cur.getColumnIndex("name"));
				}
				else{
					st = cur.getString(cur.getColumnIndex("name2"));
				}
				
				
			}
			
		}

		cur.close();
		
		return st;
	}
	
	/**
	 * Matches fid against id, as the other CP_LIST lookups do, and returns "" when nothing matches.
	 */
	public String getCpPic(String fid){
		String sql = "select * from CP_LIST   where  id = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		String st = "";
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				st = cur.getString(cur.getColumnIndex("pic"));
				
				
				
			}
			
		}

		cur.close();
		
		return st;
	}
	
	/**
	 * Follows the same find-then-update-or-insert pattern as SetCP_list2, but is keyed on tid in
	 * CP_Type; only name and name2 change on an existing row.
	 */
	public void	SetTur_list(String fid,String name,String name2){
		String sql = "select * from CP_Type   where tid = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", name);	
				initialValues.put("name2", name2);
				
				
				mDb.update(TABLE_tur, initialValues, "_id=" + cur.getString(0), null);
				initialValues.clear();
			}
		
			
		}
		else{
			ContentValues initialValues = new ContentValues();
			initialValues.put("tid", fid);	
			initialValues.put("name", name);	
			initialValues.put("name2", name2);
			mDb.insert(TABLE_tur, null, initialValues);
			initialValues.clear();
		}
		cur.close();
	}
	
	/**
	 * Returns every CP_Type row with no filter or ordering; the caller must close the Cursor.
	 */
	public Cursor getTurList(){
		return mDb.rawQuery("select * from "+TABLE_tur+"    ", null); 
	}



	/**
	 * Searches only rows with state 1 for id sfid. If one exists it is rewritten, including its
	 * state; otherwise a new row is inserted. For example, after setRWState moves id "7" to state
	 * 2, calling this with sfid "7" adds a second row for "7".
	 */
	public void	setYeWu(String fid,String sfid,String hid,String gid,int state2,
			String gname,String text,String time,int state)
	{
		
		// state is an INT column, so the quoted '1' takes numeric affinity and matches a stored
		// integer 1.
		String sql = "select * from "+TABLE_rw+"   where id=? and state = '1' order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(sfid)}); 
		
		int acount = cur.getCount();
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("text", text);	
				initialValues.put("type", gid);
				initialValues.put("time", time);
				initialValues.put("fz", state2);
				initialValues.put("fzname", gname);
				initialValues.put("state", state);
				initialValues.put("yid", fid);
				initialValues.put("hid", hid);
				
				mDb.update(TABLE_rw, initialValues, "_id=" + cur.getString(0), null);
				initialValues.clear();
			}
		
			
		}
		else{
			ContentValues initialValues = new ContentValues();
			initialValues.put("id", sfid);	
			initialValues.put("text", text);	
			initialValues.put("type", gid);
			initialValues.put("time", time);
			initialValues.put("fz", state2);
			initialValues.put("fzname", gname);
			initialValues.put("yid", fid);
			initialValues.put("state", state);
			initialValues.put("hid", hid);
			
			mDb.insert(TABLE_rw, null, initialValues);
			
			
			initialValues.clear();
		}
		cur.close();		
		

	}
	
	public Cursor getRWList(){
		// Lists only state-1 rows in descending order of the time column; time is TEXT, so this is
		// text order.
		return mDb.rawQuery("select * from "+TABLE_rw+"   where state = '1'  order by time desc ", null); 
	}
	
	
	// Marks the open task as finished; the state argument is not used, the new state is always 2.
	public void	setRWState(String rid,int state){
		// Only a row still at state 1 is changed, so a second call for the same rid finds nothing
		// and does nothing.
		String sql = "select * from "+TABLE_rw+"   where id=? and state = '1' order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(rid)}); 
		
		int acount = cur.getCount();
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("state", 2);
		
				
				mDb.update(TABLE_rw, initialValues, "_id="+cur.getString(0), null);
				initialValues.clear();
			}
		
			
		}
		cur.close();
	}
	
	public void	setCPState(String fid,String state)
	{
		
	
				
				// Does no lookup: it updates state on every CP_LIST row with this id, and changes
				// nothing when none match.
				ContentValues initialValues = new ContentValues();
				initialValues.put("state", state);
				
				
				
				
				mDb.update(TABLE_cp, initialValues, "id=?", new String[]{String.valueOf(fid)});
				initialValues.clear();

		

	}
	
	
	/**
	 * Works like the other setYeWu overload, except that hid is never written: an updated row
	 * keeps its hid and a new row has NULL there.
	 */
	public void	setYeWu(String fid,String sfid,String gid,String text,int state2,
			String gname,String time,int state)
	{
		
		String sql = "select * from "+TABLE_rw+"   where id=? and state = '1' order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(sfid)}); 
		
		int acount = cur.getCount();
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("text", text);	
				initialValues.put("type", gid);
				initialValues.put("time", time);
				initialValues.put("fz", state2);
				initialValues.put("fzname", gname);
				initialValues.put("yid", fid);
				initialValues.put("state", state);
				
				mDb.update(TABLE_rw, initialValues, "_id=" + cur.getString(0), null);
				initialValues.clear();
			}
		
			
		}
		else{
			ContentValues initialValues = new ContentValues();
			initialValues.put("id", sfid);	
			initialValues.put("text", text);	
			initialValues.put("type", gid);
			initialValues.put("time", time);
			initialValues.put("fz", state2);
			initialValues.put("fzname", gname);
			initialValues.put("yid", fid);
			initialValues.put("state", state);
			
			mDb.insert(TABLE_rw, null, initialValues);
			
			
			initialValues.clear();
		}
		cur.close();		
		

	}
	
	/**
	 * Returns the text of the newest row with this id whatever its state, or "not" when there is
	 * none.
	 */
	public String getRW(String rid){
		
		String sql = "select * from "+TABLE_rw+"   where id=?   order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(rid)}); 
		
		int acount = cur.getCount();
		String j = "not";
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				j=cur.getString(cur.getColumnIndex("text"));
				
			}
		}
		cur.close();
		
		return j;
	}
	
	/**
	 * Empties only CP_LIST and CP_Type; rows in RenWu and CZ_List remain.
	 */
	public void delAll(){
		mDb.execSQL("DELETE FROM "+TABLE_cp+"    ;");
		
		mDb.execSQL("DELETE FROM "+TABLE_tur+"   ;");
	}
	
	public void delCZList(){
		mDb.execSQL("DELETE FROM "+TABLE_cz+"    ;");
		
		
	}



	public void	SetCZ_list(String fid,String name,String ren,String fwy,int state,String orderid){


				// Always inserts without a lookup, so passing the same fid twice yields two rows;
				// the type column is never written here, and delCZList is how rows are removed.
				ContentValues initialValues = new ContentValues();
				
				initialValues.put("id", fid);	
				initialValues.put("name", name);	
				initialValues.put("ren", ren);
				initialValues.put("fwy", fwy);
				initialValues.put("state", state);
				initialValues.put("orderid", orderid);
				
				mDb.insert(TABLE_cz, null, initialValues);
				initialValues.clear();
			

	}
	
	/**
	 * When is is true, only rows with state 0 are returned; otherwise all rows come back, highest
	 * state first. The caller closes the Cursor.
	 */
	public Cursor getCZList(boolean is){
		String sql = "select * from "+TABLE_cz+"   order by state desc  ";
		
		if(is){
			sql = "select * from "+TABLE_cz+"  where state = '0' "
					+ "   order by state desc  ";
		}
		
		
		return mDb.rawQuery(sql, null); 
		
		
		
	}
	
	
	/**
	 * The orderid parameter is matched against the id column, while oid is written into the
	 * orderid column; every row with that id is changed.
	 */
	public void	setCZState(String orderid,String state,String oid){
			
				
				ContentValues initialValues = new ContentValues();
				

				
				initialValues.put("state", state);
				initialValues.put("orderid", oid);
				
				mDb.update(TABLE_cz, initialValues, "id=?", new String[]{String.valueOf(orderid)});
				initialValues.clear();
			
		

	}
	
	public Cursor getCPList(String tur,String zd){
		
	
		
		// Only rows whose state is the text '2' are listed. An empty tur lists all of them; any
		// other value keeps only rows with that tur. zd goes directly into the SQL as the ORDER BY
		// term, so it must name a column such as num, and tur must be non-null.
		String sql = "select * from "+TABLE_cp+"  where state = '2'   "
				+ " order by "+zd+" desc  ";
		String[] args = null;
		
		if(!tur.equals("")){
			sql = "select * from "+TABLE_cp+"   where tur = ? and  state = '2' "
					+ "  order by "+zd+" desc  ";
			args = new String[]{tur};
		}
		
		Log.e("mdb",sql);
		
		return mDb.rawQuery(sql, args); 
		
		
		
	}
	
	/**
	 * Returns the new rowid, or -1 if the insert fails.
	 */
	public long SetCPlist(String fid,String name,String name2,
			String jiage,String danwei,String danwei2,String tur,String pic,int num,int state,String info){

		
				// Always inserts without checking for an existing id, unlike SetCP_list2; gl,
				// guige, yy and jifen are not written.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", name);	
				initialValues.put("name2", name2);
				initialValues.put("id", fid);	
				initialValues.put("jiage", jiage);
				initialValues.put("danwei", danwei);
				initialValues.put("danwei2", danwei2);
				
				initialValues.put("info", info);	
				initialValues.put("tur", tur);	
				initialValues.put("pic", pic);
				initialValues.put("num", num);
				initialValues.put("state", state);
				long p = mDb.insert(TABLE_cp, null, initialValues);
				initialValues.clear();
				
				
				return p;
		
	}
	
	public String getName2(String fid){
		String sql = "select * from "+TABLE_cp+"   where  id = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		// Stays "" when no row has this id.
		String st = "";
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				st = cur.getString(cur.getColumnIndex("name"));
				
				// name2 wins when it is non-empty; a NULL name2 keeps name.
				if(!cur.isNull(cur.getColumnIndex("name2")) && !"".equals(cur.getString(cur.getColumnIndex("name2")))){
					st = cur.getString(cur.getColumnIndex("name2"));
				}
				
				
				
			}
			
		}

		cur.close();
		
		return st;
	}
	
	
	// Returns fid itself when no product matches.
	public String getDanWei(String fid){
		String sql = "select * from "+TABLE_cp+"   where  id = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		// A matching row whose danwei is NULL returns null, not fid.
		String st = fid;
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				st = cur.getString(cur.getColumnIndex("danwei"));
				
				
				
				
			}
			
		}

		cur.close();
		
		return st;
	}
	
	// Returns fid itself when no product matches.
	public String getDanWei2(String fid){
		String sql = "select * from "+TABLE_cp+"   where  id = ?  order by _id desc Limit 1 ";
		
		Cursor cur =  mDb.rawQuery(sql, new String[]{String.valueOf(fid)}); 
		
		int acount = cur.getCount();
		String st = fid;
		if(acount != 0){
			for(int acur = 0; acur<acount; acur++){
				cur.moveToPosition(acur);
				// Starts from danwei, so a row with danwei "box" and an empty danwei2 returns
				// "box".
				st = cur.getString(cur.getColumnIndex("danwei"));
				
				// danwei2 wins when it is non-empty; a NULL danwei2 keeps danwei.
				if(!cur.isNull(cur.getColumnIndex("danwei2")) && !"".equals(cur.getString(cur.getColumnIndex("danwei2")))){
					st = cur.getString(cur.getColumnIndex("danwei2"));
				}
				
				
				
			}
			
		}

		cur.close();
		
		return st;
	}
	
	


}
