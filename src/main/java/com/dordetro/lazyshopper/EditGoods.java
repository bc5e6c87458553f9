/*
 * Creates a new row in the goods table or edits an existing one. onCreate reads the "id_goods"
 * extra: a positive id loads that row into the form, and any other value starts a new goods from
 * optional extras, with group 1 and unit 1 as defaults. The group, unit, barcode and voice buttons
 * start other screens. Their answers come back through onActivityResult, which changes the shared
 * state fields through SetGroupGoods, SetUnit and UpdateBarcode, or opens a list of voice results.
 * Save writes the fields to the goods table with an update or an insert, then returns the id and
 * "id_purchasedetal" to the caller.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EditGoods extends Activity implements View.OnClickListener {
	private DBHelper dbHelper;
	/**
	 * CurIDGoods is -1 for a new goods until save stores the inserted id. CurIDGroup and CurIDUnit
	 * hold the current choices and must both be positive to save. IDPurchaseDetal is only carried
	 * through and handed back.
	 */
	private long CurIDGoods, CurIDGroup, CurIDUnit, IDPurchaseDetal;
	/**
	 * These are saved with the goods. Blank barcode text hides the barcode panel in UpdateBarcode.
	 */
	private String CurBarcodeType, CurBarcode;
	
	/**
	 * This id is also passed to removeDialog, so the voice list dialog is rebuilt for every new
	 * result.
	 */
	static final int DIALOG_VOICERESULT_SELECT = 101;
	/**
	 * Set in onActivityResult right before showDialog and read by onCreateDialog to fill the list.
	 */
	private ArrayList<VoiceResult> voiceResult;

	// Курсор для определения групп товара
	Cursor dbGoodsGroupCursor;
	Cursor dbUnitsCursor;
	Context curContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		setContentView(R.layout.edit_goods);
		// создаем объект для создания и управления версиями БД
		dbHelper = new DBHelper(this);
		curContext=this;

		TextView Title = (TextView) findViewById(R.id.editgoods_title);
		Bundle extras = getIntent().getExtras();
		// узнаем, для какого товара вызвали activity
		CurIDGoods = extras.getLong("id_goods");
		if (extras.containsKey("id_purchasedetal")) {
			IDPurchaseDetal = extras.getLong("id_purchasedetal");
		}

		// если больше 0, то вызвали для редактирования
		if (CurIDGoods > 0) {
			Title.setText(getString(R.string.txt_editgoods_edit_title));

			// The column order here matches the indexes 0 to 5 read below. A row with this _id
			// must exist, because the cursor is read straight after moveToFirst.
			Cursor dbGoodsCursor = dbHelper.database.rawQuery(
					"SELECT goods_name, id_group, id_unit,barcode_type,barcode,last_price FROM goods WHERE _id="
							+ CurIDGoods, null);
			dbGoodsCursor.moveToFirst();
			CurIDGroup = dbGoodsCursor.getLong(1);
			CurIDUnit = dbGoodsCursor.getLong(2);
			CurBarcodeType=dbGoodsCursor.getString(3);
			CurBarcode=dbGoodsCursor.getString(4);

			((EditText) findViewById(R.id.editgoods_name)).setText(dbGoodsCursor
					.getString(0));

			// A stored price of 0 counts as unset, so the price picker keeps its default instead
			// of showing 0.
			if (dbGoodsCursor.getFloat(5)!=0)
			{
				((ValuePicker) findViewById(R.id.editgoods_price)).SetValue(dbGoodsCursor
						.getFloat(5));				
			}

			dbGoodsCursor.close();

		} else {
			Title.setText(getString(R.string.txt_editgoods_new_title));
			TextView gn_name = (TextView) findViewById(R.id.editgoods_name);

			if (extras.containsKey("goods_name") ) {
				gn_name.setText(extras.getString("goods_name"));
			}
			
			if (extras.containsKey("id_unit") ) {
			// Falls back to unit 1 when the caller gives no unit.
			CurIDUnit = extras.getInt("id_unit");
			} else
				CurIDUnit=1;
			
			if (extras.containsKey("barcode_type") ) {
				CurBarcodeType =  extras.getString("barcode_type");
			} else CurBarcodeType="";

			if (extras.containsKey("barcode") ) {
				CurBarcode =  extras.getString("barcode");
			} else CurBarcode="";
			

			// -1 marks a new goods. Save tests CurIDGoods > 0 to choose between update and insert.
			CurIDGoods = -1;
			CurIDGroup = 1;
		}

		// These calls set the fields and the button and panel labels together, so the screen
		// starts in step with the state. UpdateBarcode needs CurBarcode to be set by this point.
		SetGroupGoods(CurIDGroup);
		SetUnit(CurIDUnit);
		UpdateBarcode();

		// Определяем нажатие кнопок
		findViewById(R.id.editgoods_save).setOnClickListener(this);
		findViewById(R.id.editgoods_cancel).setOnClickListener(this);
		findViewById(R.id.editgoods_barcode).setOnClickListener(this); 
		findViewById(R.id.editgoods_goodsgroup).setOnClickListener(this);
		findViewById(R.id.editgoods_unit).setOnClickListener(this);
		findViewById(R.id.editgoods_voice).setOnClickListener(this); 

	}

	/**
	 * Stores the group id and shows the group name with its first letter raised. A blank query
	 * result shows the empty-group text instead.
	 */
	protected void SetGroupGoods(long id_group) {
		CurIDGroup = id_group;
		Button btn_goodsgrop = (Button) findViewById(R.id.editgoods_goodsgroup);

		String name = Utils.GetStringQueryResult(
				"SELECT groupgoods_name FROM groupgoods WHERE _id="
						+ CurIDGroup, dbHelper);

		if (name.trim().equals(""))
			btn_goodsgrop.setText(getString(R.string.txt_group_empty));
		else
			btn_goodsgrop.setText(Utils.UpperFirstLetter(name));
	}

	/**
	 * Works like SetGroupGoods, but for the units table and the unit button.
	 */
	protected void SetUnit(long id_unit) {
		CurIDUnit = id_unit;
		Button btn_unit = (Button) findViewById(R.id.editgoods_unit);

		String name = Utils.GetStringQueryResult(
				"SELECT unit_name FROM units WHERE _id=" + CurIDUnit, dbHelper);

		if (name.trim().equals(""))
			btn_unit.setText(getString(R.string.txt_unit_empty));
		else
			btn_unit.setText(Utils.UpperFirstLetter(name));
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so cancelled scans and selections leave the state as it was.
		if (resultCode == Activity.RESULT_OK) {
			
			// Every OK result is first offered to the barcode parser. A non-null result starts a
			// GoodsBarcode search, whose callbacks below update this screen.
			BarcodeData scanResult = BarcodeIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult!=null){
				
				
				new GoodsBarcode(scanResult,this) {
					@Override
					protected void AfterSearch(BarcodeData barcode) {
						CurBarcodeType= barcode.formatName;
						CurBarcode=barcode.contents;
						UpdateBarcode();
					}				

					@Override
					protected void AfterLocalSearch(long id_goods) {
						// The scanned code already belongs to a stored goods row, so this screen
						// closes and an editor for that row opens in its place, answering this
						// screen's caller.
						if (id_goods>0) {
							((Activity) curContext).finish();
							
							Intent i = new Intent(getApplicationContext(),
									EditGoods.class);							
							i.putExtra("id_goods", id_goods);
							// Passing IDPurchaseDetal on keeps the link to the caller's row in the
							// editor that replaces this one.
							i.putExtra("id_purchasedetal", IDPurchaseDetal);
							i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(i);								
										
							Utils.ShowToast(R.string.txt_barcode_found_local, curContext);
								
						}
					}

					@Override
					protected void AfterOnlineSearch(String goods_name, BarcodeData barcode) {
						// An empty name from the online search means nothing was found. The name
						// already typed stays and only a toast is shown.
						if (goods_name.equals(""))
							Utils.ShowToast(R.string.txt_barcode_notfound_online, curContext);
						else 
						((EditText) findViewById(R.id.editgoods_name)).setText(goods_name);
						
					}

				}.getGoodsBarcode(dbHelper);
				
			}

			Bundle extras = data.getExtras();
			switch (requestCode) {
			// Request code 1 is voice input, then a unit choice and a group choice; both
			// choices return the picked id under "id".
			case 1:
				// Dropping the cached dialog makes onCreateDialog run again with the new
				// voiceResult. Without this, showDialog would reuse the adapter built for the
				// earlier results.
				removeDialog(DIALOG_VOICERESULT_SELECT);
				voiceResult = VoiceResultAdapter
						.prepareVoiceResult(data
								.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
				showDialog(DIALOG_VOICERESULT_SELECT);
				break;

			case Utils.MODE_SELECT_UNIT:
				SetUnit(extras.getLong("id"));
				break;

				
			case Utils.MODE_SELECT_GOODSGROUP:
				SetGroupGoods(extras.getLong("id"));
				break;
				
		   }
		}
	}
	
	// Обновляем лейбу со штрихкодом
	 protected void UpdateBarcode() {
		LinearLayout llBarcode=(LinearLayout) findViewById(R.id.editgoods_barcodeinfo);
		TextView barcodeText=(TextView) findViewById(R.id.editgoods_barcodetext);
		// Text made only of spaces also counts as blank and hides the whole panel.
		if (CurBarcode.trim().equals(""))
		{
			llBarcode.setVisibility(View.GONE);
		}
			else 
			{
				llBarcode.setVisibility(View.VISIBLE);
				barcodeText.setText(CurBarcode);
			}
	} 
	
	@Override
	protected Dialog onCreateDialog(int id) { 
		AlertDialog dialog;
		switch (id) {
		
		//Открываем диалог выбора результата голосового ввода.
		case DIALOG_VOICERESULT_SELECT: {
			// The listener ignores mode and copies the chosen result's Name into the name field.
			// The adapter is also passed as the dialog's click listener, so it handles item taps
			// itself.
			VoiceResultAdapter voiceAdapter = new VoiceResultAdapter(EditGoods.this, voiceResult, VoiceResultAdapter.VOICERESULT_SIMPLE);									
					voiceAdapter.SetOnActionListener(new VoiceResultAdapter.IVoiceResultAdapterListener() {
	
				public void onClick(VoiceResult currentVoiceResult, int mode) {
					((EditText) ((Activity) curContext).findViewById(R.id.editgoods_name)).setText(currentVoiceResult.Name);

					
				}
			});	
			dialog = new AlertDialog.Builder(this)
			
			.setTitle(R.string.txt_voice_result)
			.setAdapter(voiceAdapter,voiceAdapter)
			.create();
			
			break;
			
		}
		// Any other id gets no dialog.
		default:
			dialog = null;
		}
		return dialog;
	}

	// Обработчик нажатий кнопок

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editgoods_goodsgroup: {
			// Запускаем диалог для выбора группы товара
			Utils.SelectGoodsGroup(this, getString(R.string.txt_selectgroup));
			break;
		}

		case R.id.editgoods_unit: {
			// Запускаем диалог для выбора единицы измерения
			Utils.SelectUnit(this, getString(R.string.txt_selectunit));
			break;
		}
		
		case R.id.editgoods_barcode: {			
		
		    BarcodeIntegrator.initiateScan(this);
			break;
		}
		
		case R.id.editgoods_voice: {
			VoiceHelper voice=new VoiceHelper();
			voice.run(this);
			break;
		}
		
		case R.id.editgoods_save:
			// Сохраняем запись
			EditText gn_name = (EditText) findViewById(R.id.editgoods_name);
			// The name is stored trimmed and in lower case, so "Milk " and "milk" save the same
			// text.
			String CurName = gn_name.getText().toString().trim().toLowerCase();

			// A missing group, a missing unit or an empty name keeps the screen open with a toast,
			// and nothing is written.
			if (CurIDGroup > 0 && CurIDUnit > 0 && !CurName.equals("")) {
				ContentValues cv = new ContentValues();
				cv.put("goods_name", CurName);
				cv.put("id_group", CurIDGroup);
				cv.put("id_unit", CurIDUnit);
				cv.put("barcode_type", CurBarcodeType);
				cv.put("barcode", CurBarcode);
				cv.put("last_price",
						((ValuePicker) findViewById(R.id.editgoods_price))
								.GetValue());

				if (CurIDGoods > 0) {
					dbHelper.database.update("goods", cv, "_id=" + CurIDGoods,
							null);
				} else {
					// SQLiteDatabase.insert returns the new row id, or -1 on error. That value
					// becomes the "id" sent back.
					CurIDGoods = dbHelper.database.insert("goods", null, cv);
				}

				Intent intent = new Intent();
				intent.putExtra("id", CurIDGoods);
				// Stays 0 unless the editor was opened with "id_purchasedetal"; it is passed back
				// so the caller knows which row the goods belongs to.
				intent.putExtra("id_purchasedetal", IDPurchaseDetal);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Utils.ShowToast(R.string.txt_messages_nodata,
						getApplicationContext());
			}

			break;

		case R.id.editgoods_cancel:
			// Cancel returns no data, so the caller's state stays unchanged.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// закрываем подключение
		dbHelper.close();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
