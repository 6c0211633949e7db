/*
 * Holds a plug's name, MAC, status and direct flag as a Parcelable, so it can be flattened into an
 * Android Parcel and rebuilt by CREATOR, which reads the fields back in the order writeToParcel
 * writes them.
 */
package service.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlugInfo implements Parcelable{
	private String plugName;
	private String plugMac;
	private int plugStatue;
	private int isDirect;
	
	public String getPlugName() {
		return plugName;
	}

	public void setPlugName(String plugName) {
		this.plugName = plugName;
	}

	public String getPlugMac() {
		return plugMac;
	}

	public void setPlugMac(String plugMac) {
		this.plugMac = plugMac;
	}

	public int getIsDirect() {
		return isDirect;
	}

	public void setIsDirect(int isDirect) {
		this.isDirect = isDirect;
	}

	public int getPlugStatue() {
		return plugStatue;
	}

	public void setPlugStatue(int plugStatue) {
		this.plugStatue = plugStatue;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors or other special objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is MAC, name, status, direct; createFromParcel reads in exactly this
		// sequence, so changing one side alone swaps field values.
		dest.writeString(plugMac);
        dest.writeString(plugName);
        dest.writeInt(plugStatue);
        dest.writeInt(isDirect);
	}
	//反序列化，Parcel--->java
	public static final Creator<PlugInfo> CREATOR = 
			new Creator<PlugInfo>() {
		
		@Override
		public PlugInfo[] newArray(int size) {
			return new PlugInfo[size];
		}
		
		@Override
		public PlugInfo createFromParcel(Parcel source) {
			PlugInfo plug = new PlugInfo();
			// Reads must mirror writeToParcel's order.
			plug.setPlugMac(source.readString());
			plug.setPlugName(source.readString());
			plug.setPlugStatue(source.readInt());
			plug.setIsDirect(source.readInt());
			return plug;
		}
		
	};
}
