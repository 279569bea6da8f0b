/*
 * Stand-in for Google Analytics v2's Transaction and its item (not served): plain values, built by
 * their builders, that the logging tracker writes out.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

	private final String mTransactionId;
	private final long mTotalCostInMicros;
	private String mAffiliation;
	private long mTotalTaxInMicros;
	private long mShippingCostInMicros;
	private String mCurrencyCode;
	private final List<Item> mItems = new ArrayList<Item>();

	private Transaction(Builder builder) {
		mTransactionId = builder.mTransactionId;
		mTotalCostInMicros = builder.mTotalCostInMicros;
		mAffiliation = builder.mAffiliation;
		mTotalTaxInMicros = builder.mTotalTaxInMicros;
		mShippingCostInMicros = builder.mShippingCostInMicros;
		mCurrencyCode = builder.mCurrencyCode;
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
		private final String mTransactionId;
		private final long mTotalCostInMicros;
		private String mAffiliation;
		private long mTotalTaxInMicros;
		private long mShippingCostInMicros;
		private String mCurrencyCode;

		public Builder(String transactionId, long totalCostInMicros) {
			mTransactionId = transactionId;
			mTotalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			mAffiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			mTotalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			mShippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			mCurrencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static class Item {
		private final String mSku;
		private final String mName;
		private final long mPriceInMicros;
		private final long mQuantity;
		private final String mCategory;

		private Item(Item.Builder builder) {
			mSku = builder.mSku;
			mName = builder.mName;
			mPriceInMicros = builder.mPriceInMicros;
			mQuantity = builder.mQuantity;
			mCategory = builder.mCategory;
		}

		@Override
		public String toString() {
			return "[" + mSku + ", " + mName + ", " + mPriceInMicros + ", " + mQuantity + ", " + mCategory + "]";
		}

		public static class Builder {
			private final String mSku;
			private final String mName;
			private final long mPriceInMicros;
			private final long mQuantity;
			private String mCategory;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				mSku = sku;
				mName = name;
				mPriceInMicros = priceInMicros;
				mQuantity = quantity;
			}

			public Builder setProductCategory(String category) {
				mCategory = category;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
