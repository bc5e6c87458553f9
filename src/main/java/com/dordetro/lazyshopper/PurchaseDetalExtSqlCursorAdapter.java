/*
 * Binds purchase-list cursor rows to recycled views, each holding a three-page PageSlider whose
 * default page, index 1, shows the item. Because views are reused, getView restores each row's
 * page from activePages, keyed by row id. The slider's jump callback flips the row's is_buy flag,
 * and the apply button stores price and quantity. Both actions then requery through PurchaseDetal,
 * unless PurchaseDetal.EditMode routes them to editing instead. In edit mode, row checkboxes
 * record selected ids in PurchaseDetal.checkedItems.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class PurchaseDetalExtSqlCursorAdapter extends SimpleCursorAdapter implements CompoundButton.OnCheckedChangeListener {

	private Cursor currentCursor;
	private Context context;
	private DBHelper dbHelper;
    /**
     * Maps row _id to a pager page for rows left off the default page. getView reads it so a
     * recycled view reopens each row on its own page. Rows missing from the map show
     * PAGER_DEFAULT_PAGE.
     */
    private Map<Long,Integer > activePages=new HashMap<Long, Integer>();

	/**
	 * Index 1 is the item page, because page0 is added to the pager first and page1 second.
	 */
	public static final int PAGER_DEFAULT_PAGE=1;

	public PurchaseDetalExtSqlCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to, DBHelper dbHelper) {

		super(context, layout, c, from, to);
		currentCursor = c;
		this.context = context;
		this.dbHelper = dbHelper;
	}

	/**
	 * Reads the group label of the row the cursor is currently on, chosen by
	 * PurchaseDetal.ModePreview: 2 is the goods group, 3 the shop and 4 the person. Mode 1 or any
	 * other value gives "". Callers must position currentCursor first.
	 */
	private String GetGroup() {

		String s = "";
		switch (PurchaseDetal.ModePreview) {
			case 1:
				s = "";
				break;
			case 2:
				s = Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("groupgoods_name")));
				break;
			case 3:
				s = Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("shop_name")));
				break;
			case 4:
				s = Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("person_name")));
				break;
		}

		return s;
	}

    @Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		// Every cursor read below assumes the shared cursor sits on pos. That is why the group
		// check moves it back after peeking at pos - 1.
		currentCursor.moveToPosition(pos);
        final Long CurID=currentCursor.getLong(currentCursor.getColumnIndex("_id"));
        final Long CurIDGoods=currentCursor.getLong(currentCursor.getColumnIndex("id_goods"));

        final ViewHolderExt holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(R.layout.item_purchasedetal_ext, parent, false);
		 
			holder = new ViewHolderExt();

            //Инициализация менеджера страниц
            holder.pager=(PageSlider) convertView.findViewById(R.id.item_editpurchasedetal_pager);

            final LinearLayout page0 = (LinearLayout)View.inflate(context, R.layout.item_purchasedetal_ext_page0, null);
            final LinearLayout page1 = (LinearLayout)View.inflate(context, R.layout.item_purchasedetal, null);
            final LinearLayout page2 = (LinearLayout)View.inflate(context, R.layout.item_purchasedetal_ext_page2, null);

            // Pages are added in order, so page0, page1 and page2 get indices 0, 1 and 2.
            holder.pager.AddView(page0);
            // The listener keeps this holder reference and reads holder.page1 only when a callback
            // fires, which is after page1 is assigned further down.
            final ViewHolderExt ext=holder;

            holder.pager.AddView(page1, true);
            holder.pager.AddView(page2);

            holder.pager.setJump(PAGER_DEFAULT_PAGE,0,PAGER_DEFAULT_PAGE);

            holder.pager.setOnSlideListener(new PageSlider.IOnSlideListener() {
                @Override
                public void afterSlide(long ID,int newPage) {
                    // Only the default page and page 2 are recorded. Page 0 is never stored, so a
                    // row left there reopens on its earlier stored page or on the default page.
                    switch (newPage) {
                        case PAGER_DEFAULT_PAGE:
                            activePages.remove(ID);
                            break;
                        case 2:
                            activePages.put(ID, newPage);
                    }
                }
                @Override
                public void afterJump(final long ID) {
                    // Reads the row's current is_buy from the database and flips it: 0 becomes 1,
                    // and any other value becomes 0.
                    final Integer isbuy= Utils.GetIntQueryResult("SELECT is_buy FROM purchase_detal WHERE _id="+ID, dbHelper)==0? 1:0;

                    final Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_purchasedetal);

                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (Setting.vibration) {
                                Utils.makeVibration(context);
                            }
                            // The list is requeried only when the toggle animation ends.
                            PurchaseDetal.Requery();
                        }
                    });

					if (PurchaseDetal.EditMode) {
						PurchaseDetal.EditPurchaseDetal(ID);
					} else {

						// The database write runs off the UI thread. onPostExecute runs back on
						// the UI thread, where the animation can start.
						new AsyncTask<Integer, Void, Void>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Integer... a) {
								PurchaseDetal.UpdateIsBuy(isbuy,ID);
								return null;
							}

							@Override
							protected void onPostExecute(Void aResult) {
								super.onPostExecute(aResult);
								ext.page1.startAnimation(anim);
							}
						}.execute(isbuy);

					}
                }
            });

			holder.groupLayout= (LinearLayout) convertView.findViewById(R.id.purchasedetal_llgroup);
			holder.groupText=(TextView) convertView.findViewById(R.id.purchasedetal_group);

            holder.page1=(LinearLayout) convertView.findViewById(R.id.item_purchasedetal_layout_page1);
			holder.isBuyImg=(ImageView) convertView.findViewById(R.id.img_purchasedetaltitle);
			holder.title=(TextView) convertView.findViewById(R.id.purchasedetaltitle);
			holder.warning=(ImageView) convertView.findViewById(R.id.img_purchasedetal_warning);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.itempurchasedetal_check);
			holder.comment=(TextView) convertView.findViewById(R.id.purchasedetal_comment);
			holder.quantity=(TextView) convertView.findViewById(R.id.purchasedetal_quantity);
			holder.info=(TextView) convertView.findViewById(R.id.purchasedetal_info);
            holder.barcodeImg=(ImageView) convertView.findViewById(R.id.purchasedetal_barcodeimg);
            holder.barcode=(TextView) convertView.findViewById(R.id.purchasedetal_barcode);

            holder.page2_left=(TextView) convertView.findViewById(R.id.item_editpurchasedetal_page2_left);
            holder.page2_right=(TextView) convertView.findViewById(R.id.item_editpurchasedetal_page2_right);

            holder.value_price=(ValuePicker) convertView.findViewById(R.id.item_editpurchasedetal_price);
            holder.value_quantity=(ValuePicker) convertView.findViewById(R.id.item_editpurchasedetal_quantity);

            holder.set_value=(Button) convertView.findViewById(R.id.item_editpurchasedetal_setvalues);

		    convertView.setTag(holder);
			holder.checkBox.setOnCheckedChangeListener(this);

			holder.page1.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});

		 } else {
		    holder = (ViewHolderExt) convertView.getTag();
		 }

		// The tag is set before setChecked below, because setChecked can fire onCheckedChanged,
		// which parses this tag to find the row id.
		holder.checkBox.setTag(CurID.toString());

        // Rebinds the reused pager to this row. Its ID is what the slide and jump callbacks
        // receive, and gotoPage without animation restores the row's stored page.
        holder.pager.setID(CurID);
        int cp=PAGER_DEFAULT_PAGE;
        if (activePages.containsKey(CurID)){
            cp=activePages.get(CurID);
        }

        holder.pager.gotoPage(cp,false);

        // The apply listener is replaced on every bind, so the CurIDGoods it captures belongs to
        // the row now shown.
        final ViewHolderExt ext=holder;

		//Нажатие на кнопку применить
	    holder.set_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

				// The database update runs 120 ms later on the UI thread, while the pager starts
				// sliding back to the default page straight away. The row id is read from the
				// pager when the delayed code runs.
				ext.page1.postDelayed(new Runnable() {
					@Override
					public void run() {

						if  (PurchaseDetal.EditMode) {
							PurchaseDetal.EditPurchaseDetal(ext.pager.getID());
						}else{
							Utils.UpdatePriceQuantity(ext.pager.getID() ,ext.value_price.GetValue(),ext.value_quantity.GetValue(),dbHelper);
							// The goods' last price is updated only for rows linked to goods
							// (id_goods above 0) and only when the price picker reports a change.
							if ((CurIDGoods>0) & (ext.value_price.isChanged()) ){
								Utils.UpdateLastPrice(CurIDGoods,ext.value_price.GetValue(), dbHelper);
							}

							PurchaseDetal.Requery();
						}
					}
				},120);

                ext.pager.gotoPage(PAGER_DEFAULT_PAGE,true);



            }
        });

		// A group header shows when this row's group differs from the previous row's. For example,
		// in shop mode with rows shop A, A, B, rows 0 and 2 get headers. Row 0 compares against
		// "". In mode 1 every group is "", so no header shows.
		String prevGroup, curGroup;
		if (pos == 0)
			prevGroup = "";
		else {
			currentCursor.moveToPosition(pos - 1);
			prevGroup = GetGroup();
		}
		// Returns the cursor to pos before reading this row's fields.
		currentCursor.moveToPosition(pos);
		curGroup = GetGroup();

		if (!prevGroup.equals(curGroup) && PurchaseDetal.ModePreview > 0){
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(curGroup);
		}else
			holder.groupLayout.setVisibility(View.GONE);

		if (PurchaseDetal.EditMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(PurchaseDetal.checkedItems.containsKey(CurID));
		}
		else
			holder.checkBox.setVisibility(View.GONE);

        int isBuy=currentCursor.getInt(currentCursor.getColumnIndex("is_buy"));
        ShowState(holder,isBuy);

		// Rows whose id_goods is 0 show the warning icon.
		if (currentCursor.getInt(currentCursor.getColumnIndex("id_goods")) == 0)
			holder.warning.setVisibility(View.VISIBLE);
		else
			holder.warning.setVisibility(View.GONE);

		String bc=currentCursor.getString(currentCursor.getColumnIndex("barcode"));
        // The barcode text and icon are shown or hidden together.
        if (bc.equals("")) {
            holder.barcode.setVisibility(View.GONE);
            holder.barcodeImg.setVisibility(View.GONE);
        }else{
            holder.barcode.setVisibility(View.VISIBLE);
            holder.barcodeImg.setVisibility(View.VISIBLE);
        }

        if (Setting.usePrice){
            holder.value_price.setVisibility(View.VISIBLE);
        }else{
            holder.value_price.setVisibility(View.GONE);
        }

		String t = Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("goods_name")));

		holder.barcode.setText(currentCursor.getString(currentCursor.getColumnIndex("barcode")));
		holder.title.setText(t);
		holder.comment.setText(currentCursor.getString(currentCursor.getColumnIndex("comments")));

		String s = Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("shop_name")))
				+ ' ' + Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("person_name")));
		holder.info.setText(s);

		Float price=currentCursor.getFloat(currentCursor.getColumnIndex("price"));
        Float qnt=currentCursor.getFloat(currentCursor.getColumnIndex("quantity"));

		// For example, quantity 2, unit kg and price 3.5 with prices on give "2.0 kg/" followed by
		// Utils.GetMoneyStr of 7.0. With prices off, or a price of 0, the text stops after the
		// unit.
		if ((Setting.usePrice) & (price!=0)) {
			s = qnt.toString() + ' '
					+ currentCursor.getString(currentCursor.getColumnIndex("unit_name")) + "/" +
					Utils.GetMoneyStr(context, (price * qnt));
		} else
			s = qnt.toString() + ' '
					+ currentCursor.getString(currentCursor.getColumnIndex("unit_name"));

		holder.quantity.setText(s);

        //Заполнение данными страницы 2 и отмена изменения значений
        holder.page2_left.setText(t);
        holder.page2_right.setText(s);

        // Reset on every bind, so values picked but not applied on a reused view are dropped.
        holder.value_quantity.SetValue(qnt);
        holder.value_price.SetValue(price);

		return convertView;
	}
	
	/**
	 * Draws the bought state. is_buy 0 gives the off icon and a plain title at full opacity; any
	 * other value gives the on icon and a struck-through title at alpha 0x99, which is 153 of 255.
	 * Each branch sets the icon, the strike flag and the alpha, so a reused view never keeps the
	 * other state.
	 */
	public void ShowState(ViewHolderExt holder,int isBuy){

		if(isBuy==0){
			holder.isBuyImg.setBackgroundResource(Utils.getThemeDrawable(new int[]{
					R.drawable.green_purchase_checked_off,
					R.drawable.dark_purchase_checked_off,
					R.drawable.ilazy_purchase_checked_off
			}));
			holder.title.setPaintFlags(holder.title.getPaintFlags() & 	(~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.title.setTextColor(holder.title.getTextColors().withAlpha(0xFF));
		}else {
			holder.isBuyImg.setBackgroundResource(Utils.getThemeDrawable(new int[]{
					R.drawable.green_purchase_checked_on,
					R.drawable.dark_purchase_checked_on,
					R.drawable.ilazy_purchase_checked_on
			}));
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.title.setTextColor(holder.title.getTextColors().withAlpha(0x99));
		}
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The tag holds the row id string set in getView. Checking adds the id and unchecking
		// removes it, and the footer is refreshed after each change.
		long id = Long.parseLong((String) buttonView.getTag());
		if (isChecked) 
			PurchaseDetal.checkedItems.put(id, true);
		else
			if (PurchaseDetal.checkedItems.containsKey(id))
				PurchaseDetal.checkedItems.remove(id);
		
		PurchaseDetal.UpdateFooter();

	}
	

}
