/*
 * Plain data holder for one catalog entry that Android can pass between components as a
 * Parcelable. writeToParcel writes id, title, type, source and update time in a fixed order, and
 * CREATOR's createFromParcel reads them back in that same order straight into the fields. Changing
 * the order or a field's type on one side without the other shifts every value read after it.
 */
package com.beldarix.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BookCatalog implements Parcelable {

	private String Id;
	private String Title;
	private int Type;
	private String Source;
	private long UpdateTime;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String source) {
		Source = source;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public long getUpdateTime() {
		return UpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		UpdateTime = updateTime;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written to the parcel, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Id);
		dest.writeString(Title);
		dest.writeInt(Type);
		dest.writeString(Source);
		dest.writeLong(UpdateTime);
	}

	public static final Parcelable.Creator<BookCatalog> CREATOR = new Parcelable.Creator<BookCatalog>() {
		public BookCatalog createFromParcel(Parcel source) {
			BookCatalog bc = new BookCatalog();
			bc.Id = source.readString();
			bc.Title = source.readString();
			bc.Type = source.readInt();
			bc.Source = source.readString();
			bc.UpdateTime = source.readLong();
			return bc;
		}

		public BookCatalog[] newArray(int size) {
			return new BookCatalog[size];
		}
	};
}
