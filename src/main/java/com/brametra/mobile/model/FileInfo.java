/*
 * Describes one file or directory, built from a java.io.File or filled field by field, and moves
 * between Android components as a Parcel. writeToParcel writes each of twenty fields as an int
 * flag, 1 when present and 0 when null, followed by the value when present. CREATOR reads them
 * back in exactly the same order, so the two lists must change together. Equality and hashing use
 * key alone, which initWithFileObject sets to the absolute path.
 */
package com.brametra.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfo implements Parcelable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<FileInfo> CREATOR = new Creator<FileInfo>() {

		@Override
		public FileInfo createFromParcel(Parcel source) {
			FileInfo _fInfo = new FileInfo();

			// Each field is read only when its preceding flag is 1. name goes through setName
			// first, which clears pinyinName, and pinyinName is read later, so the parceled value
			// survives.
			if (isFlagSet(source.readInt())) {
				_fInfo.setName(source.readString());
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.note = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.pinyinNe = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.fileSize = source.readLong();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.curSize = source.readLong();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.createTime = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.modTime = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.cacheTime = source.readLong();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.type = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.key = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.pdirKey = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.ppdirKey = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.sha = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.md5 = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.path = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.parentPath = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.shared = source.readInt();
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.pinyinName = source.readString();
			}

			if (isFlagSet(source.readInt())) {
				// selected travels as int 1 or 0, so anything other than 1 reads back as false.
				_fInfo.selected = source.readInt() == 1;
			}

			if (isFlagSet(source.readInt())) {
				_fInfo.srcPath = source.readString();
			}

			return _fInfo;
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}

	};

	public static final String UNFINISHED_FILE_EXT = "tdl";

	public String note;

	public String pinyinNe;

	public long fileSize;

	public long curSize;

	public String createTime;

	public String modTime;

	public long cacheTime;

	public String type;

	public String key;

	public String pdirKey;

	public String ppdirKey;

	public String sha;

	public String md5;

	public String path;

	public String srcPath;

	public String parentPath;

	public Long fileVer;

	public int shared;

	public String pinyinName;

	public Boolean selected;

	private String name;

	public FileInfo() {

	}

	/**
	 * A null file leaves every field at its default, as after the no-argument constructor.
	 */
	public FileInfo(File file) {
		this();
		if (null != file) {
			initWithFileObject(file);
		}
	}

	/**
	 * Fills name, sizes, date and paths from the file. key, path and srcPath all get the same
	 * absolute path, and a file of 2048 bytes gets fileSize and curSize of 2048. A
	 * NullPointerException from the file calls is printed and stops filling the rest.
	 */
	public void initWithFileObject(File file) {
		try {
			// createTime keeps only the day of the last-modified time, formatted as yyyy-MM-dd in
			// the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			setName(file.getName());
			this.fileSize = file.length();
			this.curSize = file.length();// 默认为已完成
			this.createTime = sdf.format(new Date(file.lastModified()));
			this.key = file.getAbsolutePath();
			this.path = file.getAbsolutePath();
			this.srcPath = file.getAbsolutePath();

			this.parentPath = file.getParent();

			if (file.isDirectory()) {
				this.type = "dir";
				this.selected = false;
			} else {
				this.type = "file";
				this.selected = false;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	public boolean isDir() {
		// Compares with the literal, so a null type, as left by the no-argument constructor,
		// throws NullPointerException.
		return type.equals("dir");
	}

	public boolean isFile() {
		return type.equals("file");
	}

	/**
	 * True for chars 0 to 126; 127 itself is excluded.
	 */
	private boolean isAscii(char ch) {
		return ch >= 0 && ch < 127;
	}

	/**
	 * Resets pinyinName to null on each call. name.charAt(0) throws on an empty string and on a
	 * null name.
	 */
	public void setName(String name) {
		this.name = name;
		this.pinyinName = null;
		if (!isAscii(name.charAt(0))) {
		}
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FileInfo fileInfo = (FileInfo) o;
		// Two entries are equal when their keys match, whatever their other fields. A null key on
		// this side throws NullPointerException, while hashCode maps a null key to 0.
		return key.equals(fileInfo.key);
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public Object clone() {
		FileInfo file = null;
		try {
			file = (FileInfo) super.clone();
			file.setName(this.name);
			file.note = this.note;
			file.fileSize = this.fileSize;
			file.curSize = this.curSize;
			file.fileVer = this.fileVer;
			file.createTime = this.createTime;
			file.modTime = this.modTime;
			file.type = this.type;
			file.key = this.key;
			file.pdirKey = this.pdirKey;
			file.ppdirKey = this.ppdirKey;
			file.md5 = this.md5;
			file.sha = this.sha;
			file.path = this.path;
			file.parentPath = this.parentPath;
			file.srcPath = this.srcPath;
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
		}
		return file;
	}

	@Override
	public String toString() {
		// Prints as path and type joined by #, e.g. /x/a.txt#file.
		return path + "#" + type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (isNotNull(name)) {
			dest.writeInt(1);
			dest.writeString(name);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(note)) {
			dest.writeInt(1);
			dest.writeString(note);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(pinyinNe)) {
			dest.writeInt(1);
			dest.writeString(pinyinNe);
		} else {
			dest.writeInt(0);
		}

		// fileSize, curSize, cacheTime and shared are primitives, so boxing makes isNotNull true
		// and their flag is always 1.
		if (isNotNull(fileSize)) {
			dest.writeInt(1);
			dest.writeLong(fileSize);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(curSize)) {
			dest.writeInt(1);
			dest.writeLong(curSize);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(createTime)) {
			dest.writeInt(1);
			dest.writeString(createTime);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(modTime)) {
			dest.writeInt(1);
			dest.writeString(modTime);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(cacheTime)) {
			dest.writeInt(1);
			dest.writeLong(cacheTime);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(type)) {
			dest.writeInt(1);
			dest.writeString(type);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(key)) {
			dest.writeInt(1);
			dest.writeString(key);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(pdirKey)) {
			dest.writeInt(1);
			dest.writeString(pdirKey);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(ppdirKey)) {
			dest.writeInt(1);
			dest.writeString(ppdirKey);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(sha)) {
			dest.writeInt(1);
			dest.writeString(sha);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(md5)) {
			dest.writeInt(1);
			dest.writeString(md5);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(path)) {
			dest.writeInt(1);
			dest.writeString(path);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(parentPath)) {
			dest.writeInt(1);
			dest.writeString(parentPath);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(shared)) {
			dest.writeInt(1);
			dest.writeInt(shared);
		} else {
			dest.writeInt(0);
		}

		if (isNotNull(pinyinName)) {
			dest.writeInt(1);
			dest.writeString(pinyinName);
		} else {
			dest.writeInt(0);
		}
		
		// selected is a Boolean and stays null unless set, in which case only the 0 flag is
		// written.
		if(isNotNull(selected)){
			dest.writeInt(1);
			dest.writeInt(selected?1:0);
		} else {
			dest.writeInt(0);
		}
		
		if(isNotNull(srcPath)){
			dest.writeInt(1);
			dest.writeString(srcPath);
		} else {
			dest.writeInt(0);
		}
		

	}

	private boolean isNotNull(Object value) {
		return value != null ? true : false;
	}

	private static boolean isFlagSet(final int flag) {
		return (flag == 1) ? true : false;
	}

}
