/*
 * A numeric stepper widget with a minus button, an editable number box and a plus button. They sit
 * in a row, or in a column with plus on top when the layout's orientation is vertical. XML
 * attributes set the range, starting value, integer mode, sizes, colors, backgrounds and an
 * optional small hint drawn over the box. Each change from code goes through SetValue, which
 * clamps into [minValue, maxValue], records initValue and redraws the text, while typing updates
 * value directly through the text watcher. Holding a button starts a background Delayer that
 * repeats a ±1 step on the UI thread until the touch ends, and isChanged compares value with
 * initValue.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValuePicker extends LinearLayout {

	/**
	 * Defaults used when the XML omits min_value or max_value; MIN_VALUE is also the default
	 * starting value.
	 */
	static final int MIN_VALUE = 0;
	static final int MAX_VALUE = 1000000;
	/**
	 * Milliseconds between repeated steps while a button is held, so roughly 33 steps per second.
	 */
	static final int DELAY_AUTOMODIFY = 30;

	Float value;
	/**
	 * Baseline for isChanged; SetValue overwrites it, and the button and repeat handlers put back
	 * the previous baseline after stepping.
	 */
	Float initValue;
	Float minValue;
	Float maxValue;
	Button DecButton;
	Button IncButton;
	EditText ValueBox;
	boolean isInteger;
	/**
	 * Overwritten in the constructor by the soft_round attribute, which defaults to false.
	 */
	boolean softRound = true;

	public ValuePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ValuePicker);

		// Width attributes are in dp and are multiplied by this to get pixels, e.g. the default 35
		// at density 2.0 gives 70 px.
		final float CORRECT_DPI = getResources().getDisplayMetrics().density;
		// Pull out the Set of attributes from XML of interest
		minValue = a.getFloat(R.styleable.ValuePicker_min_value, MIN_VALUE);
		maxValue = a.getFloat(R.styleable.ValuePicker_max_value, MAX_VALUE);
		value = a.getFloat(R.styleable.ValuePicker_value, MIN_VALUE);
		isInteger = a.getBoolean(R.styleable.ValuePicker_integer, false);
		softRound = a.getBoolean(R.styleable.ValuePicker_soft_round, false);
		initValue = value;

		final int widthButton = (int) (a.getInt(R.styleable.ValuePicker_button_width, 35) * CORRECT_DPI);
		final int widthEdit = (int) (a.getInt(R.styleable.ValuePicker_edit_width, 55) * CORRECT_DPI);
		final int drawableInc = a.getResourceId(R.styleable.ValuePicker_drawable_inc, 0);
		final int drawableDec = a.getResourceId(R.styleable.ValuePicker_drawable_dec, 0);
		final int drawableEdit = a.getResourceId(R.styleable.ValuePicker_drawable_edit, 0);
		final int colorButtonText = a.getInt(R.styleable.ValuePicker_button_colortext, Color.WHITE);
		final int colorEditText = a.getInt(R.styleable.ValuePicker_edit_colortext, Color.DKGRAY);
		final int fontSize = a.getDimensionPixelSize(R.styleable.ValuePicker_font_size, 20);
		final String hintText = a.getString(R.styleable.ValuePicker_hint);
		final int colorHintText = a.getInt(R.styleable.ValuePicker_hint_colortext, 0xff999999);

		// The TypedArray may be recycled only after every attribute has been read from it.
		a.recycle();

		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// create button "Decrement value"
		DecButton = new Button(context);

		// Holding the button starts a Delayer that repeats -1 every DELAY_AUTOMODIFY ms until
		// ACTION_UP or ACTION_CANCEL sets autoModificator back to 0.
		DecButton.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				autoModificator = -1;
				new Delayer().execute((Void) null);
				// Returning true consumes the long press, so no single click is added when the
				// finger lifts.
				return true;
			}

		});

		// Returns false so the button still handles the touch itself and its click and long-click
		// listeners keep firing.
		DecButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						&& (autoModificator != 0)) {
					autoModificator = 0;
				}

				return false;
			}
		});

		DecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SetValue resets initValue, so it is saved here and restored afterwards to keep
				// isChanged comparing against the earlier baseline.
				Float tmp = initValue;

				// Near the lower bound the step shrinks to 0.1 when softRound is on, e.g. with
				// minValue 0 and value 0.6 the result is round1(0.5) = 0.5 instead of being
				// clamped to 0.
				if (softRound && (value <= minValue + 1)) {
					SetValue(round1(value - 0.1f));
				} else {
					SetValue(value - 1);
				}
				initValue = tmp;
			}
		});

		// create button "Increment value"
		IncButton = new Button(context);

		IncButton.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				autoModificator = 1;
				new Delayer().execute((Void) null);
				return true;
			}
		});

		IncButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						&& (autoModificator != 0)) {
					autoModificator = 0;
				}
				return false;
			}
		});

		IncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Float tmp = initValue;
				// A value strictly between minValue and minValue+1 jumps to minValue+1, e.g. 0.4
				// with minValue 0 becomes 1 rather than 1.4.
				if ((value > minValue) && (value < minValue + 1)) {
					SetValue(minValue + 1);
				} else {
					SetValue(value + 1);
				}
				initValue = tmp;
			}
		});

		// create editbox
		ValueBox = new EditText(context);

		ValueBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that does not parse, such as an empty box or a lone ".", leaves value
				// unchanged; parsed text is stored without clamping.
				Float backupValue = value;
				try {
					value = Float.parseFloat(ValueBox.getText().toString());
				} catch (NumberFormatException e) {
					value = backupValue;
				}
			}

		});

		// set up params
		DecButton.setTextSize(fontSize + 3);
		DecButton.setTypeface(null, Typeface.BOLD);
		DecButton.setText("-");
		DecButton.setTextColor(colorButtonText);

		IncButton.setTextSize(fontSize + 3);
		IncButton.setTypeface(null, Typeface.BOLD);
		IncButton.setText("+");
		IncButton.setTextColor(colorButtonText);

		ValueBox.setTextSize(fontSize);
		ValueBox.setTypeface(null, Typeface.BOLD);
		ValueBox.setText(value.toString());
		ValueBox.setTextColor(colorEditText);
		// Integer mode accepts only digits; otherwise the decimal flag also allows a decimal
		// point.
		ValueBox.setInputType(isInteger ? InputType.TYPE_CLASS_NUMBER
				: InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ValueBox.setFocusable(true);
		ValueBox.setFocusableInTouchMode(true);

		ValueBox.setSelectAllOnFocus(true);

		// set up button background
		if (drawableInc > 0)
			DecButton.setBackgroundResource(drawableInc);

		if (drawableDec > 0)
			IncButton.setBackgroundResource(drawableDec);

		if (drawableEdit > 0)
			ValueBox.setBackgroundResource(drawableEdit);

		ValueBox.setGravity(Gravity.CENTER);
		DecButton.setGravity(Gravity.CENTER);
		IncButton.setGravity(Gravity.CENTER);

		final LinearLayout.LayoutParams ParamsEdit = new LinearLayout.LayoutParams(
				widthEdit, LayoutParams.MATCH_PARENT);

		FrameLayout frameBox = null;
		// With a hint, the box and a small top-right label are stacked in a FrameLayout, so the
		// label is drawn over the box's corner.
		if (hintText != null) {
			frameBox = new FrameLayout(context);

			TextView hintBox = new TextView(context);
			hintBox.setText(hintText);
			hintBox.setTextColor(colorHintText);
			hintBox.setTextSize(8);
			hintBox.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			hintBox.setPadding(0, -1, 4, 0);

			hintBox.setGravity(Gravity.TOP | Gravity.RIGHT);

			frameBox.addView(ValueBox, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			frameBox.addView(hintBox, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

		}

		// The orientation attribute has already been read by the LinearLayout constructor; in
		// vertical mode the buttons take the edit width so the column lines up.
		if (this.getOrientation() == LinearLayout.VERTICAL) {
			// vertical orientation
			final LinearLayout.LayoutParams ParamsButton = new LinearLayout.LayoutParams(
					widthEdit, LayoutParams.WRAP_CONTENT);

			this.addView(IncButton, ParamsButton);

			if (hintText != null) {
				this.addView(frameBox, ParamsEdit);
			} else {
				this.addView(ValueBox, ParamsEdit);
			}
			this.addView(DecButton, ParamsButton);
		} else {

			// horisontal orientation
			final LinearLayout.LayoutParams ParamsButton = new LinearLayout.LayoutParams(
					widthButton, LayoutParams.WRAP_CONTENT);

			this.addView(DecButton, ParamsButton);

			if (hintText != null) {
				this.addView(frameBox, ParamsEdit);
			} else {
				this.addView(ValueBox, ParamsEdit);
			}

			this.addView(IncButton, ParamsButton);
		}

		// init
		SetValue(value);
	}

	public void SetValue(Float val) {
		// Out-of-range input is clamped, e.g. with maxValue 1000000 a value of 1000001 becomes
		// 1000000.
		if (val < minValue) {
			val = minValue;
		} else if (val > maxValue) {
			val = maxValue;
		}
		value = val;
		initValue = value;

		// Integer mode shows Math.round of value, e.g. 2.5 shows "3"; setText fires the text
		// watcher, which then sets value to the displayed number.
		if (isInteger) {
			Integer rounded = Math.round(value);
			ValueBox.setText(rounded.toString());
		} else {
			ValueBox.setText(value.toString());
		}

		// Selecting all lets the next typed digit replace the whole number.
		ValueBox.selectAll();
	}

	public float GetValue() {
		return value;
	}

	public boolean isChanged() {
		// True once value differs from the baseline, whether through the buttons, the held-button
		// repeat or typing.
		return !value.equals(initValue);
	}

	public float round1(float d) {
		// Rounds to one decimal place, e.g. 2.36 → 23.6 → 24 → 2.4.
		return (Math.round(d * 10)) / 10f;
	}

	public Float toFloat(Float val) { // need for best view when the field is
										// displayed in the edittext
		int t = (int) (val * 10.0f);
		return t / 10f;
	}

	/**
	 * Step direction shared with Delayer: -1 or +1 while held, 0 to stop. It is written on the UI
	 * thread and polled by the background loop.
	 */
	int autoModificator;

	/**
	 * Repeats the value step while a button is held down.
	 */
	private class Delayer extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Polls every DELAY_AUTOMODIFY ms and stops once a touch-up or cancel sets
			// autoModificator to 0.
			while (autoModificator != 0) {
				try {
					Thread.sleep(DELAY_AUTOMODIFY);
					// publishProgress hands each step to onProgressUpdate on the UI thread, where
					// the views may be touched.
					publishProgress();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			Float tmp = initValue;
			// Each tick goes through SetValue, so the value stops at the range limits while the
			// loop keeps running until release.
			SetValue(value + autoModificator);
			initValue = tmp;
		}

	}
}
