/*
 * Turns each purchase-detail row of a cursor into a list item, and recycles row views by keeping a
 * ViewHolder in each view's tag. For each position, getView moves the shared cursor to the row
 * before, then back to the row itself. It compares the grouping value of the two rows, picked by
 * PurchaseDetal.ModePreview, to decide whether to show a group header. Then it fills in the bought
 * state, warning, barcode, names and quantity from the current row. In edit mode, each row's
 * checkbox shows and updates PurchaseDetal.checkedItems, keyed by the row's _id held in the
 * checkbox tag, and every toggle refreshes the footer through PurchaseDetal.UpdateFooter.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class PurchaseDetalSqlCursorAdapter extends SimpleCursorAdapter
           implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Static, so every instance reads the cursor passed to whichever adapter was constructed last.
	 */
	private static Cursor currentCursor;
	private Context context;
	
	/**
	 * Keeps the cursor so getView and GetGroup can move over it directly, and keeps the context
	 * for inflating rows and formatting money.
	 */
	public PurchaseDetalSqlCursorAdapter(Context context, int layout,
			                             Cursor c, String[] from,
			                             int[] to, DBHelper dbHelper) {
		super(context, layout, c, from, to);
		currentCursor = c;
		this.context=context;
	}
	
	/**
	 * Reads the group label of the row the cursor is on now, so the caller must position the
	 * cursor first: goods group in mode 2, shop in mode 3, person in mode 4. Any other mode gives
	 * "", so every row compares equal and no header appears.
	 */
	private String GetGroup(){
		String s ="";
		 switch (PurchaseDetal.ModePreview){
	    	case 2:
	    		s=Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("groupgoods_name")));
	    		break;
	    	case 3:
	    		s=Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("shop_name")));
	    		break;
	    	case 4:
	    		s=Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("person_name")));
	    		break;
	    	}
		return s;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		Long CurID;
		// The _id is read while the cursor is on this row, because the header check below moves
		// the cursor to pos-1.
		currentCursor.moveToPosition(pos);
		CurID=currentCursor.getLong(currentCursor.getColumnIndex("_id"));
		ViewHolder holder;
	    // Child views are looked up only when a new row is inflated; a recycled view brings its
	    // holder back through getTag.
	    if (inView == null) {
	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inView = inflater.inflate(R.layout.item_purchasedetal, parent, false);
		    
		    holder = new ViewHolder();
		    holder.groupLayout = (LinearLayout) inView.findViewById(R.id.purchasedetal_llgroup);
		    holder.groupText = (TextView) inView.findViewById(R.id.purchasedetal_group);
		    holder.isBuy = (ImageView) inView.findViewById(R.id.img_purchasedetaltitle);
		    holder.title = (TextView) inView.findViewById(R.id.purchasedetaltitle);
		    holder.warning = (ImageView) inView.findViewById(R.id.img_purchasedetal_warning);
	    	holder.checkBox = (CheckBox) inView.findViewById(R.id.itempurchasedetal_check);
	    	holder.comment = (TextView) inView.findViewById(R.id.purchasedetal_comment);
	    	holder.quantity = (TextView) inView.findViewById(R.id.purchasedetal_quantity);
	    	holder.info = (TextView) inView.findViewById(R.id.purchasedetal_info);
	    	inView.setTag(holder);
	    	
	    	// The listener is attached once per inflated view, so it cannot capture a row id; it
	    	// reads the id from the checkbox tag when it fires.
	    	holder.checkBox.setOnCheckedChangeListener(this);
	    	holder.barcodeImg = (ImageView) inView.findViewById(R.id.purchasedetal_barcodeimg);
	    	holder.barcode = (TextView) inView.findViewById(R.id.purchasedetal_barcode);
	    } else {
	    	holder = (ViewHolder) inView.getTag();
	    }
	    
	    // The tag is set on every bind, before setChecked, so a recycled checkbox always reports
	    // the id of the row it now shows.
	    holder.checkBox.setTag(CurID.toString());
	    
	    String prevGroup, curGroup;
	    // The first row has no previous row, so it is compared against "".
	    if (pos==0)
	    	// первый элемент
	    	prevGroup="";
	    else {
	    	currentCursor.moveToPosition(pos-1);
	    	prevGroup=GetGroup();
	    }
	    // The cursor must go back to pos, because every read below uses the current row.
	    currentCursor.moveToPosition(pos);
	    curGroup=GetGroup();
	    
	    // Example in mode 3 with shops "Market", "Market", "Bakery": the header shows on rows 0
	    // and 2 only. A mode of 0 or below hides it on every row. The non-short-circuit | still
	    // evaluates both sides.
	    if (prevGroup.equals(curGroup) | (PurchaseDetal.ModePreview<=0)){
	    	holder.groupLayout.setVisibility(View.GONE);
	    } else{
	    	holder.groupLayout.setVisibility(View.VISIBLE);
	    	holder.groupText.setText(curGroup);
	    }
	    
	   
		if (PurchaseDetal.EditMode){
			holder.checkBox.setVisibility(View.VISIBLE);
			// This may fire onCheckedChanged, but the tag already holds this row's id, so the
			// listener only writes back what checkedItems already says.
			holder.checkBox.setChecked(PurchaseDetal.checkedItems.containsKey(CurID));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		 
		 // Both branches set the icon and the strike-through flag, so a recycled view never keeps
		 // the previous row's bought state. An is_buy of 0 means not bought, with plain text; any
		 // other value means bought, with the text struck through.
		 if (currentCursor.getInt(currentCursor.getColumnIndex("is_buy"))==0) {
			holder.isBuy.setBackgroundResource(Utils.getThemeDrawable(new int[] {
					R.drawable.green_purchase_checked_off,
					R.drawable.dark_purchase_checked_off,
					R.drawable.ilazy_purchase_checked_off }));
			holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.isBuy.setBackgroundResource(Utils.getThemeDrawable(new int[] {
					R.drawable.green_purchase_checked_on,
					R.drawable.dark_purchase_checked_on,
					R.drawable.ilazy_purchase_checked_on }));
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		 // An id_goods of 0 shows the warning icon.
		 if (currentCursor.getInt(currentCursor.getColumnIndex("id_goods"))==0){
			 holder.warning.setVisibility(View.VISIBLE);
		 }else{
			 holder.warning.setVisibility(View.GONE);
		 }

		// An empty barcode hides both the barcode text and its icon; the text is set below in
		// either case.
		if (currentCursor.getString(currentCursor.getColumnIndex("barcode"))
				.equals("")){
			holder.barcode.setVisibility(View.GONE);
			holder.barcodeImg.setVisibility(View.GONE);
		} else {
			holder.barcode.setVisibility(View.VISIBLE);
			holder.barcodeImg.setVisibility(View.VISIBLE);
		}	    	
		holder.barcode.setText(currentCursor.getString(
			currentCursor.getColumnIndex("barcode")));
		
		
		holder.title.setText(Utils.UpperFirstLetter(
				currentCursor.getString(currentCursor.getColumnIndex("goods_name"))));
		
		holder.comment.setText(currentCursor.getString(currentCursor.getColumnIndex("comments")));
		// Shows the shop name and the person name, each with its first letter upper-cased, joined
		// by one space.
		holder.info.setText(Utils.UpperFirstLetter(
				currentCursor.getString(currentCursor.getColumnIndex("shop_name")))
				+ ' ' + 
				Utils.UpperFirstLetter(
				currentCursor.getString(currentCursor.getColumnIndex("person_name"))));
		
		// With prices on and a nonzero price, the text is quantity, unit, "/" and quantity times
		// price as money. For example, quantity 2, unit "kg" and price 3.5 give "2 kg/" plus
		// GetMoneyStr of 7.0. Otherwise it is just "2 kg".
		float pr = currentCursor.getFloat(currentCursor.getColumnIndex("price"));
		if (Setting.usePrice && pr!=0)
			holder.quantity.setText(
					currentCursor.getString(currentCursor.getColumnIndex("quantity"))
					+ ' ' +
					currentCursor.getString(currentCursor.getColumnIndex("unit_name")) +
					"/" +
					Utils.GetMoneyStr(context, currentCursor.getFloat(currentCursor.getColumnIndex("quantity"))*pr));
		else
			holder.quantity.setText(
					currentCursor.getString(currentCursor.getColumnIndex("quantity"))
					+ ' ' +
					currentCursor.getString(currentCursor.getColumnIndex("unit_name")));
		
		return inView;
	}

	
	/**
	 * Mirrors a checkbox into PurchaseDetal.checkedItems, using the row id parsed from the tag
	 * that getView sets. Checking stores id→true and unchecking removes the id. It also runs when
	 * getView calls setChecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		long id = Long.parseLong((String) buttonView.getTag());
		if (isChecked){
			PurchaseDetal.checkedItems.put(id, true);
		}else{
			// The key is removed only when present; for an id that was never checked, the footer
			// is still updated.
			if (PurchaseDetal.checkedItems.containsKey(id)){
				PurchaseDetal.checkedItems.remove(id);
			}
		}
		PurchaseDetal.UpdateFooter();
	}
	
}
