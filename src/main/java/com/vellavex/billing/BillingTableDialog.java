/*
 * Shows a table of coin packs, lets the user pick one and buys it through BillingHelper, then
 * finishes and returns the pack's coin total to the caller. The table is built only after the
 * first layout pass: onGlobalLayout records the main layout's measured size in ResourceScaler,
 * rescales the four sub-layouts, builds the rows and removes itself. onStart must run before any
 * purchase, since it starts BillingService and registers mTransactionHandler with BillingHelper. A
 * row click moves the selection, the Go button requests the selected product, and the handler's
 * reply decides the result passed back by FinishActivity.
 */
package com.vellavex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class BillingTableDialog extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

	private static final String TAG = "BILL_TABLE_DIALOG";
	/**
	 * Counts confirmed-transaction messages for the current purchase; reset in onCreate, onStart
	 * and on each Go press.
	 */
	private int verifyPurchaseCount;
	/**
	 * Index of the row selected when the table is built; with the tables below, 4 picks the 9.99
	 * pack.
	 */
	static final int SELECTION_FIRST = 0x4;

	/**
	 * Product ids sent to BillingHelper.requestPurchase; entry i must describe the same pack as
	 * row i of billing_val, since one selected index reads both arrays.
	 */
	static final String[] billing_items = {
		"purchase99usd",
		"purchase49usd",
		"purchase29usd",
		"purchase19usd",
		"purchase9.99usd",
		"purchase4.99usd",
		"purchase1.99usd"
	};
	/**
	 * Per pack: coins, bonus coins, coins plus bonus, and price. Columns 0, 1 and 3 feed the table
	 * rows, and columns 0 and 1 set the credits on purchase; in an English locale row 4 shows
	 * 100,000 +50,000 (50%) =150,000 for $9.99.
	 */
	static final float[][] billing_val = {
		{ 1000000, 1250000, 2250000, 99 },
		{ 500000, 500000, 1000000, 49 },
		{ 300000, 250000, 550000, 29 },
		{ 200000, 150000, 350000, 19 },
		{ 100000, 50000, 150000, 9.99f },
		{ 50000, 10000, 60000, 4.99f },
		{ 20000, 2000, 22000, 1.99f }
	};

	/**
	 * Credits returned as the PURCHASED_CREDITS extra: set to coins plus bonus when a purchase is
	 * requested, cleared to 0 on a row click or a cancellation.
	 */
	private int mPurchasedCoins;
	
	private int mLayoutId;
	private LinearLayout mMainLayout;
	private LinearLayout mTopLayout;
	private LinearLayout mMiddleLayout;
	private LinearLayout mBottomLayout;
	private TableLayout tl;

	private Context mContext;
	private Button mGoButton;
	private Button mCancelButton;

	/**
	 * One table row of views for a pack, plus its own selection flag, which getPurchasedItemId
	 * reads instead of the radio button.
	 */
	private static class CustomTableRow {

		private TableRow mTableRow;
		private RadioButton mSelectorButton;
		private TextView mCoinsText;
		private TextView mBonusText;
		private TextView mBonusPercent;
		private TextView mTotalText;
		private TextView mPriceText;
		private Context mContext;
		private boolean mSelected;

		/**
		 * Builds the cells in column order: radio button, coins, bonus, bonus percent, total,
		 * arrow, price; tr_h is the row height in pixels and the radio is two pixels shorter.
		 */
		CustomTableRow(Context c, int tr_h, boolean check, int coins, int bonus, float price) {
			mContext = c;
			mTableRow = new TableRow(c);
			mTableRow.setBackgroundResource(R.drawable.billing_table_row);
			mTableRow.setGravity(Gravity.CENTER_HORIZONTAL);

			mSelectorButton = new RadioButton(c);
			mSelectorButton.setLayoutParams(getLayoutParams(tr_h, 25, 25));
			mSelectorButton.setChecked(check);
			// The radio only mirrors selection; clicks go to the row, which the activity's onClick
			// handles.
			mSelectorButton.setClickable(false);
			mSelectorButton.setHeight(tr_h - 2);
			mTableRow.addView(mSelectorButton);

			mCoinsText = new TextView(c);
			mCoinsText.setLayoutParams(getLayoutParams(tr_h, 25, 25));
			C.setTextViewParams(mContext, mCoinsText, Color.WHITE, Gravity.RIGHT);
			mCoinsText.setText(getFormatedLocaleInt(coins));
			mTableRow.addView(mCoinsText);

			mBonusText = new TextView(c);
			mBonusText.setLayoutParams(getLayoutParams(tr_h, 25, 25));
			C.setTextViewParams(mContext, mBonusText, Color.MAGENTA, Gravity.RIGHT);
			mBonusText.setText("+" + getFormatedLocaleInt(bonus));
			mTableRow.addView(mBonusText);

			mBonusPercent = new TextView(c);
			mBonusPercent.setLayoutParams(getLayoutParams(tr_h, 25, 25));
			C.setTextViewParams(mContext, mBonusPercent, 0xFFF89AB9, Gravity.LEFT);
			// Integer percent of bonus over coins, e.g. 1,250,000 * 100 / 1,000,000 = 125 gives
			// "(125%)"; coins must be nonzero or the division throws ArithmeticException.
			mBonusPercent.setText(String.format("(%d%%)", (bonus * 100) / coins));
			mTableRow.addView(mBonusPercent);

			mTotalText = new TextView(c);
			mTotalText.setLayoutParams(getLayoutParams(tr_h, 25, 25));
			C.setTextViewParams(mContext, mTotalText, Color.YELLOW, Gravity.RIGHT);
			mTotalText.setText("=" + getFormatedLocaleInt(bonus + coins));
			mTableRow.addView(mTotalText);

			ImageView im = new ImageView(c);
			im.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_h));
			im.setImageResource(R.drawable.arrow);
			im.setVisibility(View.VISIBLE);
			mTableRow.addView(im);


			mPriceText = new TextView(c);
			mPriceText.setLayoutParams(getLayoutParams(tr_h, 25, 40));
			C.setTextViewParams(mContext, mPriceText, Color.GREEN, Gravity.RIGHT);
			mPriceText.setText("$" + getFormatedLocaleFloat(price));
			mTableRow.addView(mPriceText);
		}

		private String getFormatedLocaleFloat(float val) {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
			nf.setGroupingUsed(true);
			return nf.format(val);
		}

		private String getFormatedLocaleInt(int val) {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
			nf.setGroupingUsed(true);
			return nf.format(val);
		}

		/**
		 * Full-width cell of the given height with horizontal margins scaled to the screen; the
		 * left margin uses the X factor and the right the Y factor, so 25 at an X factor of 1.25
		 * becomes 31 pixels after truncation.
		 */
		private TableRow.LayoutParams getLayoutParams(int row_height, int left_margin, int right_margin) {
			TableRow.LayoutParams ll = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, row_height);
			ll.setMargins((int) (left_margin * Constants.ResourceScaler.ScaleFactorX(mContext)), 0,
					(int) (right_margin * Constants.ResourceScaler.ScaleFactorY(mContext)), 0);
			return ll;
		}

		/**
		 * Sets the flag and the radio check together; the TableRow's own selected state is set
		 * separately by callers.
		 */
		public void setSelected(boolean b) {
			mSelected = b;
			mSelectorButton.setChecked(b);
		}

		public boolean isSelected() {
			return mSelected;
		}

		public RadioButton getButtonView() {
			return mSelectorButton;
		}

		public TextView getCoinsView() {
			return mCoinsText;
		}

		public TextView getBonusView() {
			return mBonusText;
		}

		public TextView getTotalView() {
			return mTotalText;
		}

		public TextView getPriceView() {
			return mPriceText;
		}

		public TableRow getTableRow() {
			return mTableRow;
		}
	}
	private ArrayList<CustomTableRow> mTableRowList;

	/**
	 * Finds the layout views and wires both buttons, then registers for global layout, because
	 * sizes are not measured yet here and the table rows depend on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.billing);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mMainLayout = (LinearLayout) findViewById(R.id.BillingMainLayout);
		mTopLayout = (LinearLayout) findViewById(R.id.billingTitleLayout);
		mMiddleLayout = (LinearLayout) findViewById(R.id.billingTableLayout);
		mBottomLayout = (LinearLayout) findViewById(R.id.billingBottomLayout);
		mTableRowList = new ArrayList<CustomTableRow>();
		tl = (TableLayout) findViewById(R.id.billingTable);
		mGoButton = (Button) findViewById(R.id.OKButton);
		mGoButton.setOnClickListener(this);

		mCancelButton = (Button) findViewById(R.id.billingCancel);
		mCancelButton.setOnClickListener(this);

		View gView = findViewById(R.id.BillingMainLayout);
		viewTreeObserver = gView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(this);
		verifyPurchaseCount = 0;
	}

	/**
	 * Starts BillingService and hands mTransactionHandler to BillingHelper so purchase results
	 * reach this activity; also sets mContext, which FinishActivity and the table code use.
	 */
	@Override
	protected void onStart() {
		if (C.DEBUG_INAPP) Log.d(TAG, "onStart() call ...");
		super.onStart();
		mContext = this;
		startService(new Intent(this, BillingService.class));
		BillingHelper.instantiateHelper(this);
		BillingHelper.setCompletedHandler(mTransactionHandler);
		verifyPurchaseCount = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (C.DEBUG_INAPP) Log.d(TAG, "onPause() call...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (C.DEBUG_INAPP) Log.d(TAG, "onDestroy() call...");
	}

	/**
	 * Runs after the first layout: the measured size of the main layout becomes the reference size
	 * for scaling, then the listener is removed so the table is not built again on later layout
	 * passes.
	 */
	@Override
	public void onGlobalLayout() {
		if (C.DEBUG_INAPP) Log.d(TAG, "onGlobalLayout() call...");
		View tempView = findViewById(R.id.BillingMainLayout);
		setRealDimenssion(tempView.getWidth(), tempView.getHeight());
		removeTreeObserver();
	}

	/**
	 * Returns the result code with the credits in PURCHASED_CREDITS, to the parent activity when
	 * this one is embedded, then finishes and stops the billing service.
	 */
	private void FinishActivity(int Result) {
		if (C.DEBUG_INAPP) Log.d("BILLING_TABLE", "FinishActivity() call");
		Intent data = new Intent();
		data.putExtra("PURCHASED_CREDITS", mPurchasedCoins);
		if (getParent() == null) {
			setResult(Result, data);
		} else {
			getParent().setResult(Result, data);
		}
		BillingTableDialog.this.finish();
		this.mContext.stopService(new Intent(mContext, BillingService.class));
		BillingHelper.stopService();
	}

	/**
	 * Back counts as a user cancel and is consumed; other keys return false without calling super,
	 * so they are reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				FinishActivity(Activity.RESULT_FIRST_USER);
				break;
			default:
				b = false;
				break;
		}
		return b;
	}
	/**
	 * Non-null only while the global layout listener is registered; removeTreeObserver uses it as
	 * a once-only guard.
	 */
	private ViewTreeObserver viewTreeObserver;

	protected void removeTreeObserver() {
		if (viewTreeObserver != null) {
			View gView = findViewById(R.id.BillingMainLayout);
			// Fetched again, as the observer saved in onCreate may no longer be alive and using a
			// dead observer throws IllegalStateException.
			viewTreeObserver = gView.getViewTreeObserver();
			viewTreeObserver.removeGlobalOnLayoutListener(this);
			// Dispatches one more global layout to any remaining listeners; this one is already
			// removed, so it does not run again.
			viewTreeObserver.dispatchOnGlobalLayout();
			viewTreeObserver = null;
		}
	}

	/**
	 * Scales a layout's measured width and height by the screen factors, except a dimension
	 * already equal to the recorded main-layout size, then replaces its layout params and sets its
	 * gravity.
	 */
	public void setRealDimenssionLayouts(int layout_id, int gravity) {
		LinearLayout ll = (LinearLayout) findViewById(layout_id);
		float fw = ll.getWidth();
		float fh = ll.getHeight();
		if (ll.getWidth() != Constants.ResourceScaler.REAL_XSIZE) {
			fw *= Constants.ResourceScaler.ScaleFactorX(mContext);
		}

		if (ll.getHeight() != Constants.ResourceScaler.REAL_YSIZE) {
			fh *= Constants.ResourceScaler.ScaleFactorY(mContext);
		}
		ll.setLayoutParams(new LinearLayout.LayoutParams((int) fw, (int) fh));
		ll.setGravity(gravity);
		ll.invalidate();
	}

	/**
	 * Must run after layout, since it reads measured sizes; recording them first changes what
	 * ScaleFactorX and ScaleFactorY return for everything below.
	 */
	private void setRealDimenssion(int w, int h) {
		Constants.ResourceScaler.REAL_XSIZE = w;
		Constants.ResourceScaler.REAL_YSIZE = h;

		setRealDimenssionLayouts(R.id.BillingLayout,		Gravity.CENTER);
		setRealDimenssionLayouts(R.id.billingTitleLayout,	Gravity.RIGHT);
		setRealDimenssionLayouts(R.id.billingTableLayout,	Gravity.CENTER);
		setRealDimenssionLayouts(R.id.billingBottomLayout,	Gravity.CENTER);
		makeBillingTable();
	}
	int tr_height;

	/**
	 * Adds a header row with the same cell sequence as CustomTableRow, with the radio and arrow
	 * invisible so columns line up, then one row per pack in array order, so a row's list index
	 * equals its index in billing_items and billing_val.
	 */
	public void makeBillingTable() {

		final TableRow tr = new TableRow(mContext);

		// Splits the middle layout's height among the header and seven packs, dividing as integers
		// before scaling: a height of 560 gives 70, times a Y factor of 1.2 gives 84 pixels.
		tr_height = (int) ((mMiddleLayout.getHeight() / (billing_val.length + 1)) * Constants.ResourceScaler.ScaleFactorY(mContext));

		tr.setBackgroundResource(R.drawable.cell_shape);

		RadioButton rb = new RadioButton(mContext);
		rb.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		rb.setGravity(Gravity.CENTER);
		rb.setHeight(tr_height - 2);
		rb.setVisibility(View.INVISIBLE);
		tr.addView(rb);


		//TEXT VIEW
		TextView t1 = new TextView(mContext);
		t1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		C.setTextViewParams(mContext, t1, Color.WHITE, Gravity.CENTER);
		t1.setText("Coins");
		tr.addView(t1);

		TextView t2 = new TextView(mContext);
		t2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		C.setTextViewParams(mContext, t2, Color.MAGENTA, Gravity.CENTER);
		t2.setText("Bonus");
		tr.addView(t2);

		TextView t22 = new TextView(mContext);
		t22.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		C.setTextViewParams(mContext, t22, 0xFFF89AB9, Gravity.CENTER);
		t22.setText("");
		tr.addView(t22);

		TextView t3 = new TextView(mContext);
		t3.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		C.setTextViewParams(mContext, t3, Color.YELLOW, Gravity.CENTER);
		t3.setText("Total");
		tr.addView(t3);

		ImageView im = new ImageView(mContext);
		im.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		im.setImageResource(R.drawable.arrow);
		im.setVisibility(View.INVISIBLE);
		tr.addView(im);

		TextView t4 = new TextView(mContext);
		t4.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		C.setTextViewParams(mContext, t4, Color.GREEN, Gravity.CENTER);
		t4.setText("  Price  ");
		tr.addView(t4);

		tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, tr_height));
		tr.setGravity(Gravity.CENTER_HORIZONTAL);
		this.tl.addView(tr);


		for (int i = 0; i < billing_val.length; i++) {
			CustomTableRow ctr = new CustomTableRow(mContext, tr_height, false,
					(int) billing_val[i][0], (int) billing_val[i][1], billing_val[i][3]);

			// Preselects the default pack: the flag and radio via setSelected here, and the
			// TableRow's own selected state after it joins the list.
			if (i == SELECTION_FIRST) {
				ctr.setSelected(true);
			}
			mTableRowList.add(ctr);
			ctr.getTableRow().setOnClickListener(this);
			if (i == SELECTION_FIRST) {
				ctr.getTableRow().setSelected(true);
				ctr.getButtonView().setChecked(true);
			}
			this.tl.addView(ctr.getTableRow());
		}
		this.tl.invalidate();

	}

	/**
	 * Index of the first selected row, or -1 if none is selected, such as after a click that
	 * cleared every row.
	 */
	private int getPurchasedItemId() {
		int ret = -1;
		for (int i = 0; i < mTableRowList.size(); i++) {
			if (mTableRowList.get(i).isSelected()) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Cancel ends with RESULT_FIRST_USER; Go requests the selected pack; any other view is treated
	 * as a table row.
	 */
	@Override
	public void onClick(View v) {

		if (v.equals(mCancelButton)) {
			FinishActivity(Activity.RESULT_FIRST_USER);
		} else if (v.equals(mGoButton)) {
			// If billing is unsupported the Go button is hidden and disabled, leaving only cancel.
			if (BillingHelper.isBillingSupported()) {
				int p = getPurchasedItemId();
				if (p >= 0) {
					// Credits are coins plus bonus, e.g. 100,000 + 50,000 = 150,000 for the
					// default pack, stored before the request so the later result carries them.
					mPurchasedCoins = (int) (billing_val[p][0] + billing_val[p][1]);
					verifyPurchaseCount = 0;
					BillingHelper.requestPurchase(mContext, billing_items[p]);
					if (C.DEBUG_INAPP)
						Log.d("BILLING_ACTIVITY", " Selected Coins: " + mPurchasedCoins + " Item: " + billing_items[p]);
				}
			} else {
				if (C.DEBUG_INAPP) Log.i(TAG, "Can't purchase on this device");
				mGoButton.setEnabled(false);
				mGoButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// Clears every row and then selects only the clicked one, so at most one row stays
			// selected; the stale credit count is dropped until Go is pressed again.
			mPurchasedCoins = 0;
			for (CustomTableRow row : mTableRowList) {
				row.setSelected(false);
				row.getTableRow().setSelected(false);
				if (v.equals(row.getTableRow())) {
					row.setSelected(true);
					row.getTableRow().setSelected(true);
				}
			}
		}
	}
	/**
	 * Receives transaction results from BillingHelper on the looper of the thread that created the
	 * activity.
	 */
	public Handler mTransactionHandler = new Handler() {

		// arg1 < 0: purchase canceled; arg1 == 1: transaction confirmed
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 < 0) {
				if (C.DEBUG_INAPP) {
					Log.i(TAG, "Handler() product has been canceled!!!");
				}
				mPurchasedCoins = 0;
				FinishActivity(Activity.RESULT_CANCELED);
			}
			if (msg.arg1 == 1) {
				verifyPurchaseCount++;
				if (C.DEBUG_INAPP) {
					Log.i(TAG, "Handler() Transaction comonfirm verifyPurchaseCount = " + verifyPurchaseCount);
				}
				// Finishes with RESULT_OK only when BillingHelper's latest purchase reports itself
				// purchased; otherwise the dialog stays open for a later message.
				if (BillingHelper.latestPurchase.isPurchased() && verifyPurchaseCount > 0) {
					if (C.DEBUG_INAPP) {
						Log.i(TAG, "Handler() Transaction status: " + BillingHelper.latestPurchase.purchaseState);
					}
					if (C.DEBUG_INAPP) {
						Log.i(TAG, "Handler() Item purchased is: " + BillingHelper.latestPurchase.productId);
					}
					if (C.DEBUG_INAPP) {
						Log.i(TAG, "Handler() product has purchase state: " + BillingHelper.latestPurchase.purchaseState);
					}
					if (C.DEBUG_INAPP) {
						Log.i(TAG, "Handler() product has been purchased success!!!");
					}
					FinishActivity(Activity.RESULT_OK);
				}
			}
		}
	};
}
