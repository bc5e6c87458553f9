package com.dordetro.lazyshopper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;

public class Utils extends Application{

	/**
	 * Keys accepted by GetDictionThemeIcon; any other value makes it return 0.
	 */
	public static final int ICON_TITLE_GOODSGROUP=1;
	public static final int ICON_TITLE_SHOP=2;
	public static final int ICON_TITLE_UNIT=3;
	public static final int ICON_TITLE_PERSON=4;
	/**
	 * Duration in milliseconds, passed straight to Vibrator.vibrate.
	 */
	public static final long VIBRATE_TIME = 50L;

	/**
	 * Request codes for startActivityForResult. Every View* launcher shares MODE_EDIT, so the code
	 * alone does not say which dictionary returned. Each Select* launcher has its own code, so
	 * onActivityResult can tell which picker answered.
	 */
	public static final int MODE_EDIT = 100;
	public static final int MODE_SELECT_UNIT = 103;
	public static final int MODE_SELECT_GOODSGROUP = 104;
	public static final int MODE_SELECT_SHOP = 105;
	public static final int MODE_SELECT_PERSON = 106;


	/**
	 * An outer switch on Setting.Theme picks the icon set and an inner switch on TypeIcon picks
	 * the icon. THEME_ILAZY and THEME_DARK have their own sets; any other theme value falls
	 * through to the green set. Example: dark theme with ICON_TITLE_SHOP (2) gives
	 * dark_title_shop. An unknown TypeIcon leaves Icons at 0.
	 */
	public static int GetDictionThemeIcon(final int TypeIcon){
		int Icons = 0;
		switch (Setting.Theme) {
		case Themes.THEME_ILAZY:{
			switch (TypeIcon) {
			case ICON_TITLE_GOODSGROUP:
				Icons = R.drawable.ilazy_title_goodsgroup;
				break;

			case ICON_TITLE_SHOP:
				Icons = R.drawable.ilazy_title_shop;
				break;

			case ICON_TITLE_UNIT:
				Icons = R.drawable.ilazy_title_unit;
				break;

			case ICON_TITLE_PERSON:
				Icons = R.drawable.ilazy_title_person;
				break;
			}
			break;
		}
		case Themes.THEME_DARK:{
			switch (TypeIcon) {
			case ICON_TITLE_GOODSGROUP:
				Icons = R.drawable.dark_title_goodsgroup;
				break;

			case ICON_TITLE_SHOP:
				Icons = R.drawable.dark_title_shop;
				break;

			case ICON_TITLE_UNIT:
				Icons = R.drawable.dark_title_unit;
				break;

			case ICON_TITLE_PERSON:
				Icons = R.drawable.dark_title_person;
				break;
			}
			break;
		}
		default:{
			switch (TypeIcon) {
			case ICON_TITLE_GOODSGROUP:
				Icons = R.drawable.green_title_goodsgroup;
				break;

			case ICON_TITLE_SHOP:
				Icons = R.drawable.green_title_shop;
				break;

			case ICON_TITLE_UNIT:
				Icons = R.drawable.green_title_unit;
				break;

			case ICON_TITLE_PERSON:
				Icons = R.drawable.green_title_person;
				break;
			}
			break;
		}
		}

		return Icons;
	}

	/**
	 * "selectable" 0 opens the shops dictionary for browsing and editing rather than picking. The
	 * context is cast to Activity, so any other Context throws ClassCastException. The return
	 * value is always -1, because the real outcome arrives later in onActivityResult.
	 */
	public static int ViewShop(Context _context){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 0);
		intent.putExtra("table", "shops");
		intent.putExtra("name_field", "shop_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_SHOP));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_shop_title));
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_shop_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_shop_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_shop_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_EDIT);
		return -1;
	}

	/**
	 * Same extras as ViewShop, plus "selectable" 1 and the caller's footer text. The
	 * MODE_SELECT_SHOP request code lets the caller's onActivityResult recognise the chosen shop.
	 */
	public static int SelectShop(Context _context, final String footer){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 1);
		intent.putExtra("table", "shops");
		intent.putExtra("name_field", "shop_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_SHOP));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_shop_title));
		intent.putExtra("footer", footer);
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_shop_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_shop_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_shop_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_SELECT_SHOP);
		return -1;
	}

	/**
	 * Units counterpart of ViewShop, using the table "units" and the column "unit_name".
	 */
	public static int ViewUnit(Context _context){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 0);
		intent.putExtra("table", "units");
		intent.putExtra("name_field", "unit_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_UNIT));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_unit_title));
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_unit_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_unit_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_unit_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_EDIT);
		return -1;
	}

	/**
	 * Units picker, answered under MODE_SELECT_UNIT; footer is passed through unchanged.
	 */
	public static int SelectUnit(Context _context, final String footer){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 1);
		intent.putExtra("table", "units");
		intent.putExtra("name_field", "unit_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_UNIT));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_unit_title));
		intent.putExtra("footer", footer);
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_unit_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_unit_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_unit_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_SELECT_UNIT);
		return -1;
	}

	/**
	 * Persons counterpart of ViewShop, using the table "persons" and the column "person_name".
	 */
	public static int ViewPerson(Context _context){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 0);
		intent.putExtra("table", "persons");
		intent.putExtra("name_field", "person_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_PERSON));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_person_title));
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_person_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_person_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_person_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_EDIT);
		return -1;
	}

	/**
	 * Persons picker, answered under MODE_SELECT_PERSON.
	 */
	public static int SelectPerson(Context _context, final String footer){
		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 1);
		intent.putExtra("table", "persons");
		intent.putExtra("name_field", "person_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_PERSON));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_person_title));
		intent.putExtra("footer", footer);
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_person_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_person_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_person_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_SELECT_PERSON);
		return -1;
	}

	/**
	 * Goods-group dictionary in browse mode, using the table "groupgoods" and the column
	 * "groupgoods_name".
	 */
	public static int ViewGoodsGroup(Context _context){

		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 0);
		intent.putExtra("table", "groupgoods");
		intent.putExtra("name_field", "groupgoods_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_GOODSGROUP));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_groupgoods_title));
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_groupgoods_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_groupgoods_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_groupgoods_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_EDIT);

		return -1;

	}

	/**
	 * Goods-group picker, answered under MODE_SELECT_GOODSGROUP.
	 */
	public static int SelectGoodsGroup(Context _context, final String footer){

		Intent intent = new Intent(_context, SimpleDiction.class);
		intent.putExtra("selectable", 1);
		intent.putExtra("table", "groupgoods");
		intent.putExtra("name_field", "groupgoods_name");
		intent.putExtra("icon", GetDictionThemeIcon(ICON_TITLE_GOODSGROUP));
		intent.putExtra("title", _context.getString(R.string.txt_simplediction_groupgoods_title));
		intent.putExtra("footer", footer);
		intent.putExtra("caption", _context.getString(R.string.txt_simplediction_groupgoods_caption));
		intent.putExtra("caption_edit", _context.getString(R.string.txt_simplediction_groupgoods_caption_edit));
		intent.putExtra("caption_new", _context.getString(R.string.txt_simplediction_groupgoods_caption_add));
		((Activity) _context).startActivityForResult(intent, MODE_SELECT_GOODSGROUP);

		return -1;

	}

	/**
	 * The window attributes are read, changed and written back, because dimAmount 0.5 only shows
	 * once FLAG_DIM_BEHIND is set. The transparent ColorDrawable(0) removes the window's own
	 * background, so the dimmed activity behind shows through.
	 */
	static void SetBlurBackground(Activity _context){
		WindowManager.LayoutParams lp = _context.getWindow().getAttributes();
		lp.dimAmount=0.50f;
		_context.getWindow().setAttributes(lp);
		_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		_context.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Only THEME_GREEN switches to DialogThemeWithTitle; other themes keep the theme declared for
	 * the activity. setTheme only affects views inflated afterwards, so call this before the
	 * content view is set.
	 */
	static void SetDialogTheme(Activity _context){
		switch (Setting.Theme) {
			case Themes.THEME_GREEN:{
				_context.setTheme(R.style.DialogThemeWithTitle);
				break;		
			}		
		}
	}	

	/**
	 * Returns 0 both for an empty result and for a real 0. The cursor is closed before returning,
	 * so only the plain value leaves the method.
	 */
	static int GetIntQueryResult(final String sql, final DBHelper _dbhelper){
		//функция возвращает результат запроса в виде целочисленного значения
		Cursor dbTmp = _dbhelper.database.rawQuery(sql, null);
		int r=0;
		if (dbTmp.moveToFirst()){
			r=dbTmp.getInt(0);
		}
		dbTmp.close();
		return r;
	}

	/**
	 * Long form of GetIntQueryResult, for values such as row ids; it gives 0 when no row comes
	 * back.
	 */
	static long GetLongQueryResult(final String sql, final DBHelper _dbhelper){
		//функция возвращает результат запроса в виде целочисленного значения
		Cursor dbTmp = _dbhelper.database.rawQuery(sql, null);
		long r=0;
		if (dbTmp.moveToFirst()){
			r=dbTmp.getLong(0);
		}
		dbTmp.close();
		return r;
	}


	/**
	 * Gives "" when no row comes back. A SQL NULL in the first row comes back from getString as
	 * null, not "".
	 */
	static String GetStringQueryResult(final String sql, final DBHelper _dbhelper){
		//функция возвращает результат запроса в виде строкового значения
		Cursor dbTmp = _dbhelper.database.rawQuery(sql, null);
		String r="";
		if (dbTmp.moveToFirst()){
			r=dbTmp.getString(0);
		}
		dbTmp.close();
		return r;
	}

	/**
	 * Moves to the first row, reads column 0 as a float, then closes the cursor.
	 */
	static float GetFloatQueryResult(final String sql, final DBHelper _dbhelper){
		//функция возвращает результат запроса в виде float значения
		Cursor dbTmp = _dbhelper.database.rawQuery(sql, null);
		dbTmp.moveToFirst();
		float r=dbTmp.getFloat(0);
		dbTmp.close();
		return r;
	}

	/**
	 * Fills the R.string.format_money template: each "T" becomes the currency from the
	 * "set_currency" preference (or the resource default), and each "S" becomes the amount rounded
	 * by RoundSum. Example: 12.345f rounds to 12.35. Unboxing a null _summa throws
	 * NullPointerException.
	 */
	static String GetMoneyStr(final Context _context, final Float _summa){
		SharedPreferences Setting = PreferenceManager.getDefaultSharedPreferences(_context);
		String Currency = Setting.getString("set_currency", _context.getString(R.string.set_currency_default));
		return _context.getString(R.string.format_money).replace("T", Currency).replace("S", Float.toString(RoundSum(_summa)));
	}

	/**
	 * Resolves the string resource through the context before showing it for LENGTH_LONG.
	 */
	static void ShowToast(final int txt_res, final Context _context){
		//функция, выводящая всплывающее сообщение
		final Toast toast = Toast.makeText(_context, _context.getString(txt_res), Toast.LENGTH_LONG);
		toast.show();
	}

	static void ShowToast(final String txt_res, final Context _context){
		//функция, выводящая всплывающее сообщение
		final Toast toast = Toast.makeText(_context, txt_res, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Same as ShowToast(String), but the toast is placed at the screen centre with no offset.
	 */
	static void ShowToastRight(final String txt_res, final Context _context){
		//функция, выводящая всплывающее сообщение
		final Toast toast = Toast.makeText(_context, txt_res, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Adds one to the stored rating in a single UPDATE, so no read is needed first.
	 */
	static void UpdateRatingGoods(final long id_goods, final DBHelper _dbhelper){
		//функция увеличения рейтинга товара
		_dbhelper.database.execSQL("UPDATE goods SET rating=rating+1 WHERE _id="+id_goods);
	}

	/**
	 * The float is written into the SQL text through its Java string form, for example 3.5 becomes
	 * "3.5".
	 */
	static void UpdateLastPrice(final long id_goods, final float last_price, final DBHelper _dbhelper){
		//функция обновления последней цены товара
		_dbhelper.database.execSQL("UPDATE goods SET last_price="+last_price+" WHERE _id="+id_goods);
	}

	/**
	 * Sets the price and the quantity of one purchase_detal row in a single statement.
	 */
	static void UpdatePriceQuantity(final long id_purchase_detal, final float price, final float quantity, final DBHelper _dbhelper){
		//функция изменениящая покупку
		_dbhelper.database.execSQL("UPDATE purchase_detal SET price="+price+", quantity="+quantity+" WHERE _id="+id_purchase_detal);
	}


	/**
	 * The LEFT OUTER JOIN keeps detail rows that have no linked goods row. A null goods_name
	 * becomes "", and hand_goods_name is appended after it. Example: no goods row and a hand name
	 * of "milk" gives "Milk". With no matching detail row the result is "".
	 */
	static String GetGoodsFromPurchasedetal(final long id_purchasedetal, final DBHelper _dbhelper){
		//функция возвращает полное имя товара из порции
		Cursor c = _dbhelper.database.rawQuery("SELECT g.goods_name,pd.hand_goods_name FROM purchase_detal pd LEFT OUTER JOIN goods g ON pd.id_goods=g._id WHERE pd._id="+id_purchasedetal,null);
		String res="";
		if (c.moveToFirst()){
			res=((c.isNull(0))?"":c.getString(0))+c.getString(1);
		}
		c.close();
		return UpperFirstLetter(res);
	}

	/**
	 * A null argument throws on equals. toUpperCase uses the default locale. Example: "bread"
	 * gives "Bread".
	 */
	public static String UpperFirstLetter(final String _str){
		//функция делает первую букву строки заглавной
		if (_str.equals("")){
			return "";
		}
		else {
			return _str.substring(0,1).toUpperCase()+_str.substring(1);
		}
	}

	/**
	 * The array is indexed by theme: [0] green and any unknown theme, [1] dark, [2] ilazy. Callers
	 * must pass at least three entries whenever the ilazy theme can be active.
	 */
	public static int getThemeDrawable(final int[] ArrayDrawable){

		int res=0;

		switch (Setting.Theme) {
		case Themes.THEME_DARK:
			res=ArrayDrawable[1];
			break;
		case Themes.THEME_ILAZY:
			res=ArrayDrawable[2];
			break;
		default:
			res=ArrayDrawable[0];
			break;
		}

		return res;
	}

	/**
	 * Any non-null active NetworkInfo counts as online; its connection state is not examined.
	 */
	public static boolean isOnline(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null) {
	        return true;
	    }
	    return false;
	}

	/**
	 * The content factory returns the same view every time the tab is shown. The tag t goes on the
	 * indicator view after the tab is added, so click handlers can read it back.
	 */
	public static void setupTab(TabHost tabHost, final View view, final String tag, final Integer Img, final Integer t) {
		View tabview = createTabView(tabHost.getContext(), tag, Img);
		TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) { return view;}
		});
		tabHost.addTab(setContent);
		tabview.setTag(t);
	}

	/**
	 * Same as the first overload, but no tag is stored on the indicator.
	 */
	public static void setupTab(TabHost tabHost, final View view, final String tag, final Integer Img) {

		View tabview = createTabView(tabHost.getContext(), tag, Img);

		TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {return view;}
		});

		tabHost.addTab(setContent);
	}

	/**
	 * The tab content is the activity started by the intent, not a view built here.
	 */
	public static void setupTab(TabHost tabHost, final Intent intent, final String tag, final Integer Img) {
		View tabview = createTabView(tabHost.getContext(), tag, Img);
		TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		tabHost.addTab(setContent);
	}
	
	/**
	 * The indicator layout follows Setting.Theme and defaults to the green layout. The image is
	 * set only when Img is above 0, so passing 0 keeps the layout's own tabsImg content. A null
	 * Img throws when unboxed.
	 */
	private static View createTabView(final Context context, final String text, final Integer Img) {

		View view;

		switch (Setting.Theme) {
		case Themes.THEME_DARK:
			view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_dark, null);
			break;
		case Themes.THEME_ILAZY:
			view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_ilazy, null);
			break;
		default:
			view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_green, null);
		}

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		if(Img > 0) {
			ImageView img = (ImageView) view.findViewById(R.id.tabsImg);
			img.setImageResource(Img);
		}
		return view;
	}
	
	/**
	 * The name is lowercased and trimmed before an exact match, so only goods stored in lowercase
	 * are found. The value is bound through "?" rather than pasted into the SQL. It returns 0L
	 * when no row matches.
	 */
	public static Long CheckGoodsExists(final DBHelper _dbhelper, final String CheckGoodsName) {
		
		Long CurID = 0L;
		String s = CheckGoodsName.toLowerCase().trim();
		Cursor c = _dbhelper.database.rawQuery("SELECT _id FROM goods WHERE goods_name=?",new String[]{s});
        if (c.moveToFirst()){
            CurID = c.getLong(0);
        }
        c.close();
		return CurID;
	}
	
	
	/**
	 * Sends the widget-refresh broadcast, then notifies the content URIs so both widgets and
	 * observers reload.
	 */
	public static void UpdateWidgets(final Context ctx) {
		ctx.sendBroadcast(new Intent("com.dordetro.lazyshopperwidgets.FORCE_WIDGET_UPDATE"));
		UpdateProviders(ctx);
		}

	/**
	 * Notifies every lists, listdetal and events URI separately, so observers registered on any
	 * one of them requery.
	 */
	public static void UpdateProviders(final Context ctx) {
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/lists"), null);
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/lists/active"), null);
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/lists/noactive"), null);
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/lists/template"), null);
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/listdetal/active"), null);
		ctx.getContentResolver().notifyChange(Uri.parse("content://com.dordetro.lazyshopper/events"), null);
	}
	
	/**
	 * new BigDecimal(float) takes the exact binary value, so HALF_UP works on that value. Example:
	 * 2.675f is stored as 2.67499995…, so it rounds to 2.67, not 2.68.
	 */
	public static float RoundSum(float val){
		return new BigDecimal(val).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
	
/**
 * The whole source is transferred in one transferTo call. FileOutputStream creates dst or
 * truncates it. Both channels are closed in finally even when the transfer throws.
 */
public static void copyFile(File src, File dst)
	throws IOException {
	FileChannel inChannel = new FileInputStream(src).getChannel();
	FileChannel outChannel = new FileOutputStream(dst).getChannel();
	try {
	inChannel.transferTo(0, inChannel.size(), outChannel);
	} finally {
	if (inChannel != null)
	inChannel.close();
	if (outChannel != null)
	outChannel.close();
	}
}

/**
 * Replaces any existing file with str in the default charset. False when it can't be written.
 */
public static boolean stringToFile(String str,String filename){
	BufferedWriter out;
	try {
		out = new BufferedWriter(new FileWriter(filename));
		try {
			out.write(str);
		} finally {
			// The inner finally closes the writer even if write throws. A failure during close is
			// also caught below and gives false.
			out.close();
		}
	} catch (IOException e) {
	  // Error during create file  
	  return false;
	}
	
	
	return true;
}


/**
 * The buffer is sized from f.length() cast to int, and readFully fills it exactly. The bytes are
 * decoded with the default charset. Any IOException, including a missing file, is rethrown as
 * RuntimeException, so this never returns null.
 */
public static String fileToString(String file){
	DataInputStream stream = null;
	try {
		
		File f = new File(file);
		byte[] buffer = new byte[(int) f.length()];
		stream = new DataInputStream(new FileInputStream(f));
		stream.readFully(buffer);
		return new String(buffer);
				
    } catch(IOException e) {
		  throw new RuntimeException(
		    "IO problem in fileToString", e);
		} finally {
		  if (stream != null) {
		    // A failure while closing is ignored, so it cannot replace the result or the exception
		    // from the read.
		    try { stream.close(); } catch(IOException e) {}
		  }
		}
}


/**
 * Vibrates for VIBRATE_TIME (50 ms).
 */
public static void makeVibration(Context context){
	// Looks up the system vibrator service from the given context and vibrates once.
	Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	v.vibrate(Utils.VIBRATE_TIME);
}

/**
 * The context must be an Activity. Only ADVICE_WHATNEW and ADVICE_LIST record a "shown" flag, and the flag is
 * committed after the screen has been started.
 */
public static void showAdvice(Context context,int id_advice,boolean showNavigation){
	Intent i = new Intent( context,Advice.class);
	i.putExtra("id_advice", id_advice);
	i.putExtra("show_navigation", showNavigation);
	((Activity)context).startActivity(i);
	
	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor editor = setting.edit();
	// Other advice ids open the screen but change no preference. The commit still runs, with an
	// empty edit.
	switch (id_advice) {
		case Setting.ADVICE_WHATNEW: editor.putBoolean("set_advice_whatnew", true);
			break;
		case Setting.ADVICE_LIST: editor.putBoolean("set_advice_list", true);
			break;
	}
	editor.commit();
	
}

/**
 * Returns "" when the package lookup throws NameNotFoundException; the stack trace is only
 * printed.
 */
public static String getCurrentVersion(Context context){

	String ver="";
	
	try {
		ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
	} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
	
	return ver;
	
}
}
