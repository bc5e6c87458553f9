/*
 * Defines, creates and seeds the app's SQLite database: persons, shops, units, goods groups,
 * goods, purchases and purchase lines, plus a one-row "dual" table. The constructor opens a
 * writable connection at once, so SQLiteOpenHelper runs onCreate (createDB, then installDB with
 * the R.xml.db resource) or onUpgrade before any other method runs. Delete triggers on the lookup
 * tables repoint references to id 1, and deleting a goods or purchase row deletes its purchase
 * lines. installDBfromLocale drops and rebuilds everything through the shared database field and
 * reseeds it from the same resource resolved under another locale.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class DBHelper extends SQLiteOpenHelper implements BaseColumns{
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, whose blocks run
   * when the new version exceeds 65 and 68.
   */
  public static final int DB_VERSION = 69;
  public static final String DB_NAME = "lazyshopper";
  /**
   * Format arguments in order: index name, table, column; for example ("idx_shop_name", "shops",
   * "shop_name") gives "CREATE INDEX idx_shop_name ON shops (shop_name)".
   */
  public static final String CREATE_INDEX = "CREATE INDEX %s ON %s (%s)";
  
  public static final String TABLE_PERSONS = "persons";
  public static final String PERSONS_NAME = "person_name";
  public static final String PERSONS_PHONE = "person_phone";
  public static final String PERSONS_EMAIL = "person_email";

  public static final String TABLE_SHOPS ="shops";
  public static final String SHOP_NAME="shop_name";

  public static final String TABLE_UNITS ="units";
  public static final String UNIT_NAME="unit_name";

  public static final String TABLE_GROUPGOODS ="groupgoods";
  public static final String GROUPGOODS_NAME = "groupgoods_name";

  public static final String TABLE_GOODS ="goods";
  public static final String GOODS_NAME = "goods_name";
  public static final String GOODS_UNIT = "id_unit";
  public static final String GOODS_GROUP = "id_group";
  public static final String GOODS_ISACTIVE = "is_active";
  public static final String GOODS_RATING = "rating";
  public static final String GOODS_FIXEDRATING = "rating_fixed";
  public static final String GOODS_LASTPRICE = "last_price";
  public static final String GOODS_BARCODETYPE = "barcode_type";
  public static final String GOODS_BARCODE = "barcode";


  public static final String TABLE_PURCHASE ="purchase";
  public static final String PURCHASE_NAME = "purchase_name";
  public static final String PURCHASE_COMMENT = "comments";
  public static final String PURCHASE_DATECREATE = "date_create";
  public static final String PURCHASE_ISACTIVE = "is_active";
  public static final String PURCHASE_TEXTDATA = "textdata";
  public static final String PURCHASE_USEPERSON = "use_person";
  public static final String PURCHASE_USESHOP = "use_shop";
  public static final String PURCHASE_NOTIFICATION = "notification";

  public static final String TABLE_PURCHASEDETAL ="purchase_detal";
  public static final String PURCHASEDETAL_IDPURCHASE = "id_purchase";
  public static final String PURCHASEDETAL_HANDGOODSNAME = "hand_goods_name";
  public static final String PURCHASEDETAL_IDGOODS = "id_goods";
  public static final String PURCHASEDETAL_COMMENT = "comments";
  public static final String PURCHASEDETAL_PRICE = "price";
  public static final String PURCHASEDETAL_IDUNIT = "id_unit";
  public static final String PURCHASEDETAL_IDSHOP = "id_shop";
  public static final String PURCHASEDETAL_IDPERSON = "id_person";
  public static final String PURCHASEDETAL_QUANTITY = "quantity";
  public static final String PURCHASEDETAL_ISBUY = "is_buy";
  public static final String PURCHASEDETAL_BARCODETYPE = "barcode_type";
  public static final String PURCHASEDETAL_BARCODE = "barcode";


  /**
   * Connection opened in the constructor; dropDB, installDBfromLocale and close work on this
   * field, not on the db passed to the callbacks.
   */
  public SQLiteDatabase database=null;
  /**
   * Used for toasts and resources; installDBfromLocale casts it to Activity, so it must be an
   * Activity when that method is called.
   */
  public Context CurContext;
    
  public DBHelper(Context context){
    super(context, DB_NAME, null, DB_VERSION);
    // Must be set before getWritableDatabase, because that call can run onCreate, which reads
    // CurContext.
    CurContext=context;
    // Runs onCreate or onUpgrade synchronously on first open or after a version change.
    this.database = this.getWritableDatabase();
  }
    
  @Override
  public void onCreate(SQLiteDatabase db) {
    Utils.ShowToast("Create Database...", CurContext);    
    createDB(db);
    // Seed rows come from the db XML resource of the current configuration; the parser is closed
    // once installDB returns.
    XmlResourceParser seeds = CurContext.getResources().getXml(R.xml.db);
    installDB(db, seeds);
    seeds.close();
  }
  
  /**
   * Drops the triggers first, then every table including dual, so a later createDB can recreate
   * triggers that have no IF NOT EXISTS guard and reinsert dual's row 1 without a primary key
   * clash. All existing data is lost.
   */
  public void dropDB()
  {
    database.execSQL("DROP TRIGGER delete_person");
    database.execSQL("DROP TRIGGER delete_shop");
    database.execSQL("DROP TRIGGER delete_unit");
    database.execSQL("DROP TRIGGER delete_groupgoods");
    database.execSQL("DROP TRIGGER delete_goods");
    database.execSQL("DROP TRIGGER delete_purchase");
    database.execSQL("DROP TABLE "+TABLE_PURCHASE);
    database.execSQL("DROP TABLE "+TABLE_PURCHASEDETAL);
    database.execSQL("DROP TABLE "+TABLE_GOODS);
    database.execSQL("DROP TABLE "+TABLE_PERSONS);
    database.execSQL("DROP TABLE "+TABLE_SHOPS);
    database.execSQL("DROP TABLE "+TABLE_UNITS);
    database.execSQL("DROP TABLE "+TABLE_GROUPGOODS);
    database.execSQL("DROP TABLE dual");
  }
  
  public void createDB(SQLiteDatabase db)
  {
    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS "+
      TABLE_PERSONS+" ("+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+PERSONS_NAME+" TEXT)"));
    db.execSQL(String.format(CREATE_INDEX, "idx_person_name", TABLE_PERSONS, PERSONS_NAME));
     // Before a person is deleted, their purchase lines are reassigned to person 1, so row 1
     // serves as the fallback person.
     db.execSQL("CREATE TRIGGER delete_person BEFORE DELETE ON persons FOR EACH ROW BEGIN UPDATE purchase_detal SET id_person=1 WHERE id_person=OLD._id; END");
        
    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS "+
      TABLE_SHOPS+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+SHOP_NAME+" TEXT)"));
    db.execSQL(String.format(CREATE_INDEX, "idx_shop_name", TABLE_SHOPS, SHOP_NAME));
    // Same fallback rule for shops: purchase lines of a deleted shop move to shop 1.
    db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_shop BEFORE DELETE ON shops FOR EACH ROW BEGIN UPDATE purchase_detal SET id_shop=1 WHERE id_shop=OLD._id; END");
        
    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS "+
      TABLE_UNITS+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+UNIT_NAME+" TEXT)"));
    db.execSQL(String.format(CREATE_INDEX, "idx_unit_name", TABLE_UNITS, UNIT_NAME));
    // A deleted unit is replaced by unit 1 in both goods and purchase lines, the two tables that
    // reference units.
    db.execSQL(
      "CREATE TRIGGER delete_unit BEFORE DELETE ON units FOR EACH ROW BEGIN "
      +"UPDATE goods SET id_unit=1 WHERE id_unit=OLD._id; "
      +"UPDATE purchase_detal SET id_unit=1 WHERE id_unit=OLD._id; END");
        
    db.execSQL(String.format(
      "CREATE TABLE IF NOT EXISTS "+TABLE_GROUPGOODS+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      +GROUPGOODS_NAME+" TEXT)"));
    db.execSQL(String.format(CREATE_INDEX, "idx_groupgoods_name", TABLE_GROUPGOODS, GROUPGOODS_NAME));
    // Goods in a deleted group move to group 1.
    db.execSQL(
      "CREATE TRIGGER delete_groupgoods BEFORE DELETE ON groupgoods FOR EACH ROW BEGIN "
      +"UPDATE goods SET id_group=1 WHERE id_group=OLD._id; END");
        
    // Unit and group default to 1, matching the fallback ids that the triggers above assign.
    db.execSQL(String.format(
      "CREATE TABLE IF NOT EXISTS "+TABLE_GOODS+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      +GOODS_NAME+" TEXT,"
      +GOODS_UNIT+" INTEGER DEFAULT 1,"
      +GOODS_GROUP+" INTEGER DEFAULT 1,"
      +GOODS_ISACTIVE+" INTEGER DEFAULT 1,"
      +GOODS_RATING+" INTEGER DEFAULT 0,"
      +GOODS_FIXEDRATING+" INTEGER DEFAULT 0,"
      +GOODS_LASTPRICE+" NUMERIC(7,2) DEFAULT 0,"
      +GOODS_BARCODETYPE+" TEXT  DEFAULT '',"
      +GOODS_BARCODE+" TEXT DEFAULT '')"));
    db.execSQL(String.format(CREATE_INDEX, "idx_goods_name", TABLE_GOODS, GOODS_NAME));
    db.execSQL(String.format(CREATE_INDEX, "idx_goods_group", TABLE_GOODS, GOODS_GROUP));
    db.execSQL(String.format(CREATE_INDEX, "idx_goods_unit", TABLE_GOODS, GOODS_UNIT));
    db.execSQL(String.format(CREATE_INDEX, "idx_goods_isactive", TABLE_GOODS, GOODS_ISACTIVE));
    // Deleting a goods row deletes every purchase line whose id_goods matches it.
    db.execSQL("CREATE TRIGGER delete_goods BEFORE DELETE ON goods FOR EACH ROW BEGIN "
      +"delete from purchase_detal WHERE id_goods=OLD._id; "
      +"END");
 
    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS "
      +TABLE_PURCHASE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
      +PURCHASE_NAME+" TEXT, "
      +PURCHASE_COMMENT+" TEXT, "
      +PURCHASE_DATECREATE+" date default CURRENT_DATE, "
      +PURCHASE_ISACTIVE+" INTEGER DEFAULT 1,"
      +PURCHASE_TEXTDATA+" TEXT,"
      +PURCHASE_USEPERSON+" integer DEFAULT 1,"
      +PURCHASE_USESHOP+" DEFAULT 1,"
      +PURCHASE_NOTIFICATION+" DEFAULT 0)"));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchase_name", TABLE_PURCHASE, PURCHASE_NAME));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchase_datecreate", TABLE_PURCHASE, PURCHASE_DATECREATE));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchase_isactive", TABLE_PURCHASE, PURCHASE_ISACTIVE));    
    // Deleting a purchase deletes all of its lines, so no line is left pointing at a missing
    // purchase.
    db.execSQL("CREATE TRIGGER delete_purchase BEFORE DELETE ON purchase FOR EACH ROW BEGIN "
      +"delete from purchase_detal WHERE id_purchase=OLD._id; "
      +"END");
        
    // id_goods defaults to 0 while the unit, shop and person references default to 1.
    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS "
      +TABLE_PURCHASEDETAL+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      +PURCHASEDETAL_IDPURCHASE+" TEXT,"
      +PURCHASEDETAL_HANDGOODSNAME+" TEXT,"
      +PURCHASEDETAL_IDGOODS+" INTEGER DEFAULT 0,"
      +PURCHASEDETAL_COMMENT+" TEXT,"
      +PURCHASEDETAL_PRICE+" NUMERIC(7,2),"
      +PURCHASEDETAL_IDUNIT+" INTEGER DEFAULT 1, "
      +PURCHASEDETAL_IDSHOP+" INTEGER DEFAULT 1,"
      +PURCHASEDETAL_IDPERSON+" INTEGER DEFAULT 1,"
      +PURCHASEDETAL_QUANTITY+" NUMERIC(7,2) DEFAULT 0,"
      +PURCHASEDETAL_ISBUY+" INTEGER DEFAULT 0,"
      +PURCHASEDETAL_BARCODETYPE+" TEXT  DEFAULT '',"
      +PURCHASEDETAL_BARCODE+" TEXT DEFAULT '')"));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_name", TABLE_PURCHASEDETAL, PURCHASEDETAL_HANDGOODSNAME));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_idgoods", TABLE_PURCHASEDETAL, PURCHASEDETAL_IDGOODS));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_idperson", TABLE_PURCHASEDETAL, PURCHASEDETAL_IDPERSON));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_idshop", TABLE_PURCHASEDETAL, PURCHASEDETAL_IDSHOP));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_idunit", TABLE_PURCHASEDETAL, PURCHASEDETAL_IDUNIT));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_idpurchase", TABLE_PURCHASEDETAL, PURCHASEDETAL_IDPURCHASE));
    db.execSQL(String.format(CREATE_INDEX, "idx_purchasedetal_isbuy", TABLE_PURCHASEDETAL, PURCHASEDETAL_ISBUY));

    // A table with exactly one row (_id 1); dropDB drops it so this insert does not hit an
    // existing key.
    db.execSQL("CREATE TABLE IF NOT EXISTS dual (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    db.execSQL("INSERT INTO dual (_id) VALUES (1)");

  }  
  
  /**
   * Walks the parser's events until END_DOCUMENT and inserts one row per person, shop, unit,
   * groupgoods or goods start tag; other tags are ignored. Rows get AUTOINCREMENT ids in document
   * order, so the first unit and first group in the resource become id 1, the default and trigger
   * fallback. Any exception stops the walk silently and keeps the rows already inserted.
   */
  public void installDB(SQLiteDatabase db, XmlPullParser xmlRes)
  {
    // One ContentValues is reused; each branch clears it so no column from the previous element
    // leaks into the next insert.
    ContentValues contentValues = new ContentValues();
    String elementName;
        
    try {
      while(xmlRes.getEventType() != XmlPullParser.END_DOCUMENT){
        if (xmlRes.getEventType() == XmlPullParser.START_TAG) {
          elementName = xmlRes.getName();
          if(elementName.equals("person")) {
            contentValues.clear();
            // The name is read by attribute position (index 0), not by attribute name, and is
            // stored lower-cased.
            contentValues.put(PERSONS_NAME, xmlRes.getAttributeValue(0).toLowerCase());
            db.insert(TABLE_PERSONS,PERSONS_NAME,contentValues);
          }           
          if(elementName.equals("shop")) {
            contentValues.clear();
            contentValues.put(SHOP_NAME, xmlRes.getAttributeValue(0).toLowerCase());
            db.insert(TABLE_SHOPS,SHOP_NAME,contentValues);
          }
          if(elementName.equals("unit")) {
            contentValues.clear();
            contentValues.put(UNIT_NAME, xmlRes.getAttributeValue(0).toLowerCase());
            db.insert(TABLE_UNITS,UNIT_NAME,contentValues);
          }
          if(elementName.equals("groupgoods")) {
            contentValues.clear();
            contentValues.put(GROUPGOODS_NAME, xmlRes.getAttributeValue(0).toLowerCase());
            db.insert(TABLE_GROUPGOODS,GROUPGOODS_NAME,contentValues);
          }
          if(elementName.equals("goods")) {
            contentValues.clear();
            // Attribute 0 is the name, attribute 1 the unit id and attribute 2 the group id; the
            // ids are stored as given, so they must match the order in which units and groups were
            // inserted earlier in the same document.
            contentValues.put(GOODS_NAME, xmlRes.getAttributeValue(0).toLowerCase());
            contentValues.put(GOODS_UNIT, xmlRes.getAttributeValue(1));            
            contentValues.put(GOODS_GROUP, xmlRes.getAttributeValue(2)); 
            db.insert(TABLE_GOODS,GOODS_NAME,contentValues);
          }
        }
        // Advances to the next event; the loop re-reads getEventType on each pass.
        xmlRes.next();
      }
    }
    catch(Throwable t)
    {
    }
  }
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Both conditions test newVersion, not oldVersion, so with DB_VERSION 69 both blocks run on
    // every upgrade. Exceptions are swallowed, so an ALTER for a column that already exists does
    // nothing.
    if (newVersion>65)
    {      
      // Removes purchase lines whose purchase no longer exists, then installs the trigger that
      // deletes lines along with their purchase.
      db.execSQL("DELETE FROM purchase_detal WHERE id_purchase not in (SELECT _id FROM Purchase)");
      db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_purchase BEFORE DELETE ON purchase FOR EACH ROW BEGIN delete from purchase_detal WHERE id_purchase=OLD._id; END");
      try{
        db.execSQL("ALTER TABLE "+TABLE_PURCHASE+" ADD "+PURCHASE_NOTIFICATION+" INTEGER DEFAULT 0");
      }catch(Exception ex){}
    }
    if (newVersion>68)
    {
      // All four ALTERs share one try block: if the first one throws, for example because the
      // column exists, the remaining three are skipped.
      try{
      db.execSQL("ALTER TABLE "+TABLE_GOODS+" ADD "+GOODS_BARCODETYPE+" TEXT DEFAULT ''");
      db.execSQL("ALTER TABLE "+TABLE_GOODS+" ADD "+GOODS_BARCODE+" TEXT DEFAULT ''");
      db.execSQL("ALTER TABLE "+TABLE_PURCHASEDETAL+" ADD "+PURCHASEDETAL_BARCODETYPE+" TEXT DEFAULT ''");
      db.execSQL("ALTER TABLE "+TABLE_PURCHASEDETAL+" ADD "+PURCHASEDETAL_BARCODE+" TEXT DEFAULT ''");
      }catch(Exception ex){}
    };
  }
  /**
   * Rebuilds the database with seed data in the given language: a Configuration copy with the new
   * locale makes R.xml.db resolve to that locale's resource. All user data is dropped first.
   */
  public void installDBfromLocale(String Locale)
  {
    Configuration confTmp= new Configuration(CurContext.getResources().getConfiguration()); 
    confTmp.locale=new Locale(Locale);
    DisplayMetrics metricsTmp = new DisplayMetrics();
    ((Activity)CurContext).getWindowManager().getDefaultDisplay().getMetrics(metricsTmp);
    // Resources built from the app's assets with the changed configuration; the app's own
    // Resources and locale stay untouched.
    Resources RS=new Resources(CurContext.getAssets(), metricsTmp, confTmp);
    this.dropDB();
    // Recreates the schema and triggers on the held connection after dropDB has removed them.
    this.createDB(this.database);
    XmlResourceParser seeds = RS.getXml(R.xml.db);
    this.installDB(this.database, seeds);
    seeds.close();
    
  }
  /**
   * Closes the connection held by the database field, then lets SQLiteOpenHelper close its own.
   */
  @Override
    public synchronized void close() {
      if (database!=null)
        this.database.close();
      super.close();
    }
    
}
