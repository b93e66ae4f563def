/*
 * Stand-in for ShareSDK (a sign-in and share service): a platform that keeps one account.
 * showUser() signs that account in and completes with its fields; share() completes.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * 53: Ignored here, unlike ShareSDK, where it turns off sign-in through the platform's own app.
 */
public class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;
    public static final int ACTION_USER_INFOR = 8;

    private final String mName;
    private final HashMap<String, Object> mAccount = new HashMap<>();
    private PlatformActionListener mListener;

    protected Platform(String name) {
        mName = name;
        mAccount.put("platform", name);
        mAccount.put("id", name.toLowerCase() + "_user");
        mAccount.put("nickname", name + " user");
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * Forgets the authorisation; the next showUser signs in again.
     */
    public void removeAccount(boolean removeCookie) {
        mAccount.remove("token");
    }

    public void SSOSetting(boolean disableSSO) {
    }

    /**
     * Calls onComplete at once with fixed fields; ShareSDK signs in and fetches the user
     * asynchronously.
     */
    public void showUser(String account) {
        mAccount.put("token", mName.toLowerCase() + "_token");
        if (mListener != null) {
            mListener.onComplete(this, ACTION_USER_INFOR, new HashMap<>(mAccount));
        }
    }

    public void share(ShareParams params) {
        if (mListener != null) {
            mListener.onComplete(this, ACTION_SHARE, new HashMap<>(params.mValues));
        }
    }

    public static class ShareParams {
        final HashMap<String, Object> mValues = new HashMap<>();

        public void setUrl(String url) {
            mValues.put("url", url);
        }

        public void setShareType(int shareType) {
            mValues.put("shareType", shareType);
        }

        public void setHashtag(String hashtag) {
            mValues.put("hashtag", hashtag);
        }

        public void setText(String text) {
            mValues.put("text", text);
        }
    }
}
