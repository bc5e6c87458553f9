/*
 * Serves read-only shopping-list data from the app's SQLite database through content URIs. A
 * static UriMatcher maps each path to a code; query picks or fills one of the SQL templates for
 * that code and runs it through the DBHelper's open database. The list templates total each list's
 * items and cost, and the detail templates merge catalog goods with hand-entered items. getType
 * describes only the plain list and single-list URIs. Insert, update and delete change nothing.
 */
package com.dordetro.lazyshopper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

public class LazyShopperProvider extends ContentProvider {
	
	/**
	 * Authority the matcher registers every path under; the public URI strings below are built on
	 * it and must stay in step with the paths in the static block.
	 */
	public static final String PROVIDER_NAME = "com.dordetro.lazyshopper";
	public static final String BASE_NAME = "content://" + PROVIDER_NAME;
	public static final String CONTENT_URI_LAZYSHOPPER_LIST = BASE_NAME + "/lists";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_ACTIVE = BASE_NAME + "/lists/active";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_NOACTIVE = BASE_NAME + "/lists/noactive";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_TEMPLATE = BASE_NAME + "/lists/template";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_DETAL_ACTIVE = BASE_NAME + "/listdetal/active";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_EVENTS = BASE_NAME + "/events";
	public static final String CONTENT_URI_LAZYSHOPPER_LIST_CURRENCY = BASE_NAME + "/currency";

	/**
	 * Match codes returned by uriMatcher.match; query and getType switch on them.
	 */
	private static final int LIST = 1;
	private static final int LIST_ACTIVE = 2;
	private static final int LIST_NOACTIVE = 3;
	private static final int LIST_TEMPLATE = 4;
	private static final int LIST_ID = 5;
	private static final int LIST_DETAL = 6;
	private static final int LIST_DETALALL = 7;
	private static final int LIST_DETAL_ACTIVE = 8;
	private static final int LIST_EVENTS = 9;
	private static final int LIST_CURRENCY = 10;
	
	public static final String LIST_EVENTS_SQL = "SELECT count(*) num_events from purchase WHERE notification>0";

	/**
	 * Template for list rows with %1$s taking an optional WHERE clause. The LEFT OUTER JOIN keeps
	 * lists that have no detail rows, so such a list shows items=0, and SQLite's sum over no rows
	 * gives a null items_sum.
	 */
	public static final String LIST_SQL = "SELECT p._id _id,p.purchase_name purchase_name,p.comments comments,p.date_create date_create,p.notification notification, "
			+ "count(pd._id) as items, " + "sum(pd.price*pd.quantity) as items_sum "
			+ "FROM purchase p LEFT OUTER JOIN purchase_detal pd ON p._id=pd.id_purchase %1$s " 
			+ "GROUP BY p._id,p.purchase_name,p.comments,p.date_create,p.notification ";

	/**
	 * Not-yet-bought items of one list: catalog items (id_goods>0) take their name and group from
	 * goods and groupgoods, while hand-entered items (id_goods=0) use hand_goods_name and the
	 * literal group 'Hand added'. Both placeholders receive the same list id, and ORDER BY 2 sorts
	 * the union by item name.
	 */
	public static final String LIST_DETAL_SQL = 
			"SELECT pd._id _id,g.goods_name goods_name,gg.groupgoods_name groupgoods_name,pd.comments comments,pd.quantity quantity,pd.is_buy is_buy,u.unit_name unit_name,s.shop_name shop_name,p.person_name person_name,pd.id_goods id_goods,pd.price price,pd.barcode barcode "+
			"FROM groupgoods gg,purchase_detal pd,goods g, units u, shops s, persons p " +
			"WHERE pd.is_buy=0 and pd.id_purchase=%1$s "+
			"AND id_goods>0 "+
			"AND pd.id_goods=g._id "+
			"AND g.id_group=gg._id "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id "+
		"UNION "+
			"SELECT pd._id,pd.hand_goods_name,'Hand added',pd.comments,pd.quantity,pd.is_buy,u.unit_name,s.shop_name,p.person_name,pd.id_goods,pd.price,pd.barcode "+
			"FROM purchase_detal pd,units u,shops s,persons p "+
			"WHERE pd.is_buy=0 and pd.id_purchase=%2$s "+
			"AND id_goods=0 "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id " +
			"ORDER BY 2";
	
	/**
	 * Same union as LIST_DETAL_SQL but without the is_buy filter, so bought items of the list are
	 * included too.
	 */
	public static final String LIST_DETALALL_SQL = 
			"SELECT pd._id _id,g.goods_name goods_name,gg.groupgoods_name groupgoods_name,pd.comments comments,pd.quantity quantity,pd.is_buy is_buy,u.unit_name unit_name,s.shop_name shop_name,p.person_name person_name,pd.id_goods id_goods,pd.price price,pd.barcode barcode "+
			"FROM groupgoods gg,purchase_detal pd,goods g, units u, shops s, persons p " +
			"WHERE pd.id_purchase=%1$s "+
			"AND id_goods>0 "+
			"AND pd.id_goods=g._id "+
			"AND g.id_group=gg._id "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id "+
		"UNION "+
			"SELECT pd._id,pd.hand_goods_name,'Hand added',pd.comments,pd.quantity,pd.is_buy,u.unit_name,s.shop_name,p.person_name,pd.id_goods,pd.price,pd.barcode "+
			"FROM purchase_detal pd,units u,shops s,persons p "+
			"WHERE pd.id_purchase=%2$s "+
			"AND id_goods=0 "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id "+
			"ORDER BY 2";	
	
	/**
	 * Unbought items across every list whose is_active is 1, in place of a single list id; it
	 * takes no format arguments.
	 */
	public static final String LIST_DETAL_ACTIVE_SQL = 
			"SELECT pd._id _id,g.goods_name goods_name,gg.groupgoods_name groupgoods_name,pd.comments comments,pd.quantity quantity,pd.is_buy is_buy,u.unit_name unit_name,s.shop_name shop_name,p.person_name person_name,pd.id_goods id_goods,pd.price price,pd.barcode barcode "+
			"FROM purchase pc,groupgoods gg,purchase_detal pd,goods g, units u, shops s, persons p " +
			"WHERE pc.is_active=1 AND pc._id=pd.id_purchase AND pd.is_buy=0 and pd.is_buy=0 "+
			"AND id_goods>0 "+
			"AND pd.id_goods=g._id "+
			"AND g.id_group=gg._id "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id "+
		"UNION "+
			"SELECT pd._id,pd.hand_goods_name,'Hand added',pd.comments,pd.quantity,pd.is_buy,u.unit_name,s.shop_name,p.person_name,pd.id_goods,pd.price,pd.barcode "+
			"FROM purchase pc,purchase_detal pd,units u,shops s,persons p "+
			"WHERE pd.is_buy=0 and pd.is_buy=0 "+
			"AND id_goods=0 "+
			"AND pd.id_unit=u._id "+
			"AND pd.id_shop=s._id "+
			"AND pd.id_person=p._id " +
			"AND pc.is_active=1 AND pc._id=pd.id_purchase " +
			"ORDER BY 2";

	
	
	
	/**
	 * Created in onCreate; query reads its database field and returns null while that is null.
	 */
	private DBHelper dbHelper;

	private static final UriMatcher uriMatcher;
	static {
		// The '#' paths match only numeric segments, which query then parses with
		// Integer.parseInt.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "lists", LIST);
		uriMatcher.addURI(PROVIDER_NAME, "lists/active", LIST_ACTIVE);
		uriMatcher.addURI(PROVIDER_NAME, "lists/noactive", LIST_NOACTIVE);
		uriMatcher.addURI(PROVIDER_NAME, "lists/template", LIST_TEMPLATE);
		uriMatcher.addURI(PROVIDER_NAME, "lists/#", LIST_ID);
		uriMatcher.addURI(PROVIDER_NAME, "listdetal/#", LIST_DETAL);
		uriMatcher.addURI(PROVIDER_NAME, "listdetalall/#", LIST_DETALALL);
		uriMatcher.addURI(PROVIDER_NAME, "listdetal/active", LIST_DETAL_ACTIVE);
		uriMatcher.addURI(PROVIDER_NAME, "events", LIST_EVENTS);
		uriMatcher.addURI(PROVIDER_NAME, "currency", LIST_CURRENCY);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String contentType;
		switch (uriMatcher.match(uri)) {
		case LIST:
			contentType = "vnd.android.cursor.dir/vnd.dordetro.lazyshopper.list";
			break;
		case LIST_ID:
			contentType = "vnd.android.cursor.item/vnd.dordetro.lazyshopper.rec";
			break;
		default:
			// Only the all-lists and single-list URIs have a MIME type; every other path, matched
			// or not, throws here.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Any exception while building the helper is swallowed and reported as false.
		boolean res = false;
		try{
		this.dbHelper = new DBHelper(getContext());
		res=true;
		}catch(Exception e){
		}
		return res;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are not supported: nothing is stored and no row URI is returned.
		return null;
	}

	/*
	 * (non-Javadoc) 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	  java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor queryCursor = null;
		String sql = "";
		String where = "";
		// Each case leaves a complete SQL string in sql.
		switch (uriMatcher.match(uri)) {
		case LIST:
			// where is still empty here, so the list template is run unfiltered.
			sql = String.format(LIST_SQL, where);
			break;
		case LIST_ACTIVE:
			// is_active separates lists: 1 active, 0 inactive, 2 templates.
			sql = String.format(LIST_SQL, "WHERE p.is_active=1");
			break;
		case LIST_NOACTIVE:
			sql = String.format(LIST_SQL, "WHERE p.is_active=0");
			break;
		case LIST_TEMPLATE:
			sql = String.format(LIST_SQL, "WHERE p.is_active=2");
			break;
		case LIST_ID:
			int id = Integer.parseInt(uri.getLastPathSegment());
			where = "WHERE  p._id=" + id;
			sql = String.format(LIST_SQL, where);
			break;
		case LIST_DETAL:
			// Formatted back from a parsed Integer, so only digits reach the SQL text.
			Integer id1 = Integer.parseInt(uri.getLastPathSegment());
			sql = String.format(LIST_DETAL_SQL,id1.toString(),id1.toString());
			break;
		case LIST_DETALALL:
			id1 = Integer.parseInt(uri.getLastPathSegment());
			sql = String.format(LIST_DETALALL_SQL,id1.toString(),id1.toString());
			break;
		case LIST_DETAL_ACTIVE:
			sql = LIST_DETAL_ACTIVE_SQL;
			break;
		case LIST_EVENTS:
			sql = LIST_EVENTS_SQL;
			break;
		case LIST_CURRENCY:
  		  SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getContext());
		  // Falls back to the string resource when the preference was never set.
		  String value = setting.getString("set_currency",getContext().getString(R.string.set_currency_default) );
		  // quotes are doubled so the value stays a single SQL literal
		  if (value != null) {
			  value = value.replace("'", "''");
		  }
		    // Builds a one-row, one-column cursor named currency carrying the setting's value.
		    sql = "SELECT '" + value + "' currency FROM DUAL";	
			break;
		}
		if(dbHelper.database != null)
		{
			// The SQL is fully built, so no selection arguments are passed.
			queryCursor = dbHelper.database.rawQuery(sql, null);
			
			// register to watch a content URI for changes
			queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return queryCursor;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri _uri, ContentValues _values, String _where,
			String[] _whereArgs) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}


}
