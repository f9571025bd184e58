/*
 * Carries one host description as plain values: an IP string, current and maximum session counts,
 * a ratio, an account id string and two further integers. The constructor fills them all together,
 * the getters read them back and toString renders them for logging.
 */
package tv.zenmetor.smartlib.network;

public class NanoCDNDescr
{
    /**
     * All fields are public and non-final, so callers can change them directly; the getters only
     * return whatever is stored at that moment.
     */
    public String mHostIP;
    public int mNbSessions;
    public int mMaxNbSessions;
    public double mRatio;
    public String mJsonAccountId;
    public int mProfilePrefetched;
    public int mMcastFrame;

    /* Constructors */

    public NanoCDNDescr(String hostIP, int nbSessions, int maxNbSessions, double ratio, String jsonAccountId, int profilePrefetched, int mcastFrame)
    {
        this.mHostIP = hostIP;
        this.mNbSessions = nbSessions;
        this.mMaxNbSessions = maxNbSessions;
        this.mRatio = ratio;
        this.mJsonAccountId = jsonAccountId;
        this.mProfilePrefetched = profilePrefetched;
        this.mMcastFrame = mcastFrame;
    }

    /* Getters */

    public String getHostIP() {
        return mHostIP;
    }

    public String getJsonAccountId() {
        return mJsonAccountId;
    }

    public int getMaxNbSessions() {
        return mMaxNbSessions;
    }

    public int getMcastFrame() {
        return mMcastFrame;
    }

    public int getNbSessions() {
        return mNbSessions;
    }

    public int getProfilePrefetched() {
        return mProfilePrefetched;
    }

    public double getRatio()
    {
        return mRatio;
    }

    /* toString */

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("NanoCDNDescr{");
        // String fields are wrapped in single quotes, and a null one is rendered as the text null,
        // e.g. mHostIP='null'.
        sb.append("mHostIP='").append(mHostIP).append('\'');
        sb.append(", mNbSessions=").append(mNbSessions);
        sb.append(", mMaxNbSessions=").append(mMaxNbSessions);
        sb.append(", mRatio=").append(mRatio);
        sb.append(", mJsonAccountId='").append(mJsonAccountId).append('\'');
        sb.append(", mProfilePrefetched=").append(mProfilePrefetched);
        sb.append(", mMcastFrame=").append(mMcastFrame);
        sb.append('}');
        return sb.toString();
    }

}
