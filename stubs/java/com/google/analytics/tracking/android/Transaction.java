/*
 * Stand-in for Google Analytics v2's Transaction and its item (not served): plain values, built by
 * their builders, that the logging tracker writes out.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a purchase and its line items as plain values, filled in through the nested builders, and
 * renders them as text through toString, where each item prints in square brackets. Each build()
 * call returns the single object its builder has been filling rather than a copy, so setters
 * called after build() still change the transaction or item already handed out.
 */
public class Transaction {

	private final String mTransactionId;
	private final long mTotalCostInMicros;
	private String mAffiliation;
	private long mTotalTaxInMicros;
	private long mShippingCostInMicros;
	private String mCurrencyCode;
	private final List<Item> mItems = new ArrayList<Item>();

	private Transaction(String transactionId, long totalCostInMicros) {
		mTransactionId = transactionId;
		mTotalCostInMicros = totalCostInMicros;
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	@Override
	public String toString() {
		return mTransactionId + ", " + mTotalCostInMicros + ", " + mAffiliation + ", " + mTotalTaxInMicros + ", "
				+ mShippingCostInMicros + ", " + mCurrencyCode + ", items " + mItems;
	}

	public static class Builder {
		private final Transaction mTransaction;

		public Builder(String transactionId, long totalCostInMicros) {
			mTransaction = new Transaction(transactionId, totalCostInMicros);
		}

		public Builder setAffiliation(String affiliation) {
			mTransaction.mAffiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			mTransaction.mTotalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			mTransaction.mShippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			mTransaction.mCurrencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return mTransaction;
		}
	}

	public static class Item {
		private final String mSku;
		private final String mName;
		private final long mPriceInMicros;
		private final long mQuantity;
		private String mCategory;

		private Item(String sku, String name, long priceInMicros, long quantity) {
			mSku = sku;
			mName = name;
			mPriceInMicros = priceInMicros;
			mQuantity = quantity;
		}

		@Override
		public String toString() {
			return "[" + mSku + ", " + mName + ", " + mPriceInMicros + ", " + mQuantity + ", " + mCategory + "]";
		}

		public static class Builder {
			private final Item mItem;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				mItem = new Item(sku, name, priceInMicros, quantity);
			}

			public Builder setProductCategory(String category) {
				mItem.mCategory = category;
				return this;
			}

			public Item build() {
				return mItem;
			}
		}
	}
}
