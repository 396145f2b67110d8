/*
 * Wraps one SQLite file that holds a key-value Setting table, and offers string-built insert,
 * update, delete and select helpers that subclasses call through the shared database field. The
 * constructor opens the database. On first creation this runs onCreate, which makes Setting and
 * then calls the onCreateDB hook. The constructor then seeds start_date, last_login_id and
 * db_version when start_date is absent. Rows come back as JSON: select goes through
 * cursor2JSONArray, and settings come back as one name-to-value JSONObject. Every SQL string is
 * built by concatenation, so callers pass values and conditions already quoted.
 */
package extra.chan.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager extends SQLiteOpenHelper{
    private static final int DATABASE_VERSION = 1;
    protected SQLiteDatabase database = null;
    
    public DatabaseManager(Context context,String dbname) {
        super(context, dbname, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate on a brand-new file before returning, so the Setting
        // table exists before the seeding below.
        database = this.getWritableDatabase();
        
        try{
	        JSONObject obj_setting = selectSetting(new String[] {"start_date"});
	        
	        if (!obj_setting.has("start_date")){
	        	// The value string closes and reopens the quotes that insert wraps around it, so
	        	// insert builds values ('start_date','<millis>').
	        	insert("Setting","name,value","start_date','"+System.currentTimeMillis());
	        	insert("Setting","name,value","last_login_id','"+"0");
	        	insert("Setting","name,value","db_version','"+"1");
	        }
	        
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Assigned here because onCreate runs inside getWritableDatabase, before the constructor's
    	// own assignment to database.
    	database = db;
    	
    	Log.e("Database","oncreate");
    	
        //SQLite DB script to create table
    	try{
    		db.execSQL("create table Setting (name VARCHAR(100), value VARCHAR(100));");
            
            // Hook for subclasses to create their own tables; a failure here or in the Setting
            // create is printed and rethrown, so the new database is not committed and the next
            // open creates it again.
            onCreateDB();
    	}catch(Exception e){
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }
    
    @Override
    public void onOpen(SQLiteDatabase db){
		super.onOpen(db);
    }

	protected int insert(String table,String column_names,String column_values)throws Exception{
		// column_values sits between one opening and one closing quote, so the caller joins
		// several values with ',' itself: "a','b" becomes ('a','b').
		String sql = "insert into "+table+" ("+column_names+") values ('"+column_values+"')";
		database.execSQL(sql);
		
		// last_insert_rowid is kept per connection, so this reads the rowid of the row just added
		// through database; it gives 0 if the query returns no row.
		Cursor cursor = database.rawQuery("select last_insert_rowid()", null);
    	cursor.moveToFirst();
    	int rowid = 0;
    	if (!cursor.isAfterLast()) {
    		rowid = cursor.getInt(0);
        }
    	cursor.close();
		return rowid;
	}

	protected void update(String table,String column_values,String condition)throws Exception{
		// An empty condition adds no where clause, so the update touches every row of the table.
		condition = condition.contentEquals("")?"":"where "+condition;
		String sql =  "update "+table+" set "+column_values+" "+condition;
		database.execSQL(sql);
	}

	protected void delete(String table,String condition)throws Exception{
		// An empty condition deletes every row of the table.
		condition = condition.contentEquals("")?"":"where "+condition;
		String sql = "delete from "+table+" "+condition;
		database.execSQL(sql);
	}
	
	protected JSONArray select(String table,String column_names,String condition)throws Exception{
		condition = condition.contentEquals("")?"":"where "+condition;
		String sql = "select "+column_names+" from "+table+" "+condition;
		// cursor2JSONArray closes this cursor after reading it.
		Cursor cursor = database.rawQuery(sql, null);
		
		return cursor2JSONArray(cursor);
	}
	
	protected boolean has(String table,String condition)throws Exception{
		condition = condition.contentEquals("")?"":"where "+condition;
		String sql = "select * from "+table+" "+condition;
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
    	// Returns true as soon as at least one row matches; the cursor is closed on both paths.
    	if (!cursor.isAfterLast()) {
    		cursor.close();
			return true;
        }
    	cursor.close();
		return false;
	}
	
	// doubles single quotes so the value stays inside an SQL string literal
	private static String escape(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
    protected JSONObject selectSetting(String columns[])throws Exception{
    	String condition = "";
    	// Joins the names with or: {"a","b"} gives where name='a' or name='b'. An empty array
    	// leaves no where clause and returns every setting.
    	for (int a = 0;a<columns.length;a++) {
    		if (!condition.contentEquals("")){
    			condition += " or ";
    		}
    		condition += "name='"+escape(columns[a])+"'";
    	}
    	condition = condition.contentEquals("")?"":"where "+condition;
    	
		Cursor cursor = database.rawQuery("select name,value from Setting "+condition, null);
		JSONObject obj_result = new JSONObject();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try{
				// put replaces an existing key, so if Setting holds the same name twice, the later
				// row's value wins.
				obj_result.put(cursor.getString(0), cursor.getString(1));
			}catch(Exception e){
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return obj_result;
    }
    
	/**
	 * Returns the stored value if there is one. Otherwise it stores default_value under column and
	 * returns it, so the next call finds the row. Any failure still returns default_value.
	 */
	public String selectSettingWithDefault(String column,String default_value){
		try{
			JSONObject obj_setting = selectSetting(new String[] {column});
			//check if there's database entry
        	if (obj_setting.has(column))
        		return obj_setting.getString(column);
        	else
        		insert("Setting", "name,value", escape(column)+"','"+escape(default_value));
        }catch(Exception e){
        	e.printStackTrace();
        }
		return default_value;
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
	
	/**
	 * Empty by default; it runs only once, when the database file is first created.
	 */
	protected void onCreateDB(){}
	
	protected JSONArray cursor2JSONArray(Cursor cursor){
		JSONArray jsonarray = new JSONArray();
    	cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	JSONObject obj = new JSONObject();
        	for(int a = 0;a < cursor.getColumnCount();a++){
        		try{
        			// Columns named id or last_update_date are always read as int, whatever their
        			// stored type. Other columns follow their SQLite type, and text or NULL values
        			// become strings, with NULL stored as "".
        			if (cursor.getColumnName(a).contentEquals("id") || cursor.getColumnName(a).contentEquals("last_update_date"))
        				obj.put(cursor.getColumnName(a),cursor.getInt(a));
        			else{
        				if (cursor.getType(a) == Cursor.FIELD_TYPE_INTEGER)
        					obj.put(cursor.getColumnName(a), cursor.getInt(a));
        				else if(cursor.getType(a) == Cursor.FIELD_TYPE_FLOAT)
        					obj.put(cursor.getColumnName(a), cursor.getFloat(a));
        				else
        					obj.put(cursor.getColumnName(a), cursor.getString(a) == null?"":cursor.getString(a));
        			}
	    		}catch(Exception e){
	    			// A column that fails is skipped, and the rest of the row is still added.
	    			e.printStackTrace();
	    		}
        	}
        	jsonarray.put(obj);
        	cursor.moveToNext();
        }
        cursor.close();
        return jsonarray;
	}
	
	protected int getLastInsertId(){
		// Same query as in insert: it gives the rowid of the last successful insert on this
		// connection, or 0.
		Cursor cursor = database.rawQuery("select last_insert_rowid()", null);
    	cursor.moveToFirst();
    	int rowid = 0;
    	if (!cursor.isAfterLast()) {
    		rowid = cursor.getInt(0);
        }
    	cursor.close();
		return rowid;
	}
	
	private String getUniquePseudoID(Context context)throws Exception {
		String m_deviceId;
		String m_szBTMac = "";
		byte[] m_byteFinal = new byte[8];
	    m_byteFinal = byteAnd(m_byteFinal, Build.BOARD); //board name - short
	    m_byteFinal = byteAnd(m_byteFinal, Build.BRAND);
	    m_byteFinal = byteAnd(m_byteFinal, Build.DEVICE);
	    m_byteFinal = byteAnd(m_byteFinal, Build.MANUFACTURER);
	    m_byteFinal = byteAnd(m_byteFinal, Build.MODEL);
	    m_byteFinal = byteAnd(m_byteFinal, Build.PRODUCT);
	    m_byteFinal = byteAnd(m_byteFinal, Build.SERIAL);
	    m_deviceId = Fun.bytesToHex(m_byteFinal); 
	    
	    try {
            WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (m_wm != null){
				WifiInfo m_wInfo = m_wm.getConnectionInfo();
				if (m_wInfo != null && m_wInfo.getMacAddress() != null)
					m_szBTMac=m_wInfo.getMacAddress().substring(0, 16);
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        } 
	    
	    m_deviceId = AES.encrypt(m_deviceId,m_szBTMac.contentEquals("")?m_deviceId.substring(0, 16):m_szBTMac);
	    m_deviceId = m_deviceId.length() > 16?m_deviceId.substring(0, 16):m_deviceId;
	    
	    return m_deviceId ;
    }//end getUniquePseudoID
	
	private byte[] byteAnd( byte[] data, String m_field){
		m_field = m_field.length() > data.length ? m_field.substring(m_field.length() - 1 - data.length) : m_field;
		byte[] m_bytes = m_field.getBytes();
	    
		for( int i = 0; i < data.length; i++){
	    	if( i < m_bytes.length) {
	        	data[i] = (byte)((data[i] + m_bytes[i] ) & 0xFF);
	    	}
	    }
	    return data;
	}//end byteAnd
	
	public void ck(String table)throws Exception{
		// Logs every row of the table as one JSON string, under the tag ck: followed by the table
		// name.
		JSONArray jsarr = select(table,"*","");
		Log.e("ck: "+table,jsarr.toString());
	}
}
