// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

/** The tokens the sign-in screen returns in extra "boxAndroidClient_oauth". */
public class BoxAndroidOAuthData implements Parcelable {
    private final String mAccessToken;
    private final String mRefreshToken;

    public BoxAndroidOAuthData(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mRefreshToken);
    }

    public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
        @Override
        public BoxAndroidOAuthData createFromParcel(Parcel source) {
            return new BoxAndroidOAuthData(source.readString(), source.readString());
        }

        @Override
        public BoxAndroidOAuthData[] newArray(int size) {
            return new BoxAndroidOAuthData[size];
        }
    };
}
