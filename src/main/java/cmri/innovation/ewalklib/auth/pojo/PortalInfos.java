/*
 * Holds state gathered during a portal exchange: a result code that stays -1 until set, an
 * eight-slot array of identifying strings, and a map of parameters. The two replace methods merge
 * new values into the existing ones and skip empty entries, so repeated calls build up the state
 * instead of wiping it. The constants are key and marker strings for callers to use.
 */
package cmri.innovation.ewalklib.auth.pojo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PortalInfos {
	/** 储存网页的一些基本信息 */
    public static final String INDICATOR_SSID = "ssid";
    public static final String INDICATOR_LOGIN_USER_IP = "wlanuserip";
    public static final String INDICATOR_LOGIN_USERNAME = "USER";
    public static final String INDICATOR_LOGIN_PASSWORD = "PWD";
    public static final String INDICATOR_LOGIN_AC_NAME = "wlanacname";
    public static final String INDICATOR_REDIRECT_PORTALURL = "portalurl";
    public static final String INDICATOR_ACTION_TYPE = "actiontype";
    public static final String INDICATOR_INPUT_TYPE = "hidden";
    // 认证结果代码
    private int resultCode = -1;
    /**
     * Stays null until it is first read or set; the getter then fills it with eight empty strings,
     * and the setter ignores null.
     */
    private String[] portalIdentifying;

    private Map<String, String> mPortalParams = new HashMap<String, String>();

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Returns a copy, so changing the returned array does not alter the stored one; changes must
     * go through the setter or replaceProtalIdentifying.
     */
    public String[] getPortalIdentifying() {
        if (portalIdentifying == null) {
            portalIdentifying = new String[] {
                "", "", "", "", "", "", "", ""
            };
        }
        return portalIdentifying.clone();
    }

    public void setPortalIdentifying(String[] portalIdentifying) {
        if (portalIdentifying != null) {
            this.portalIdentifying = portalIdentifying.clone();
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up here.
     */
    public Map<String, String> getPortalParams() {
        return mPortalParams;
    }

    /**
     * Stores the caller's map by reference, so later replaceProtalParams calls modify that same
     * map.
     */
    public void setPortalParams(Map<String, String> portalParams) {
        this.mPortalParams = portalParams;
    }

    /**
     * Merges by position into a copy of the current array. Example: current {"a","b",...} and new
     * {"x",""} give {"x","b",...}. A null entry is not equal to "" and so overwrites its slot.
     */
    public void replaceProtalIdentifying(String[] portalIdentifying) {
        String[] tmp = getPortalIdentifying();
        if (portalIdentifying != null) {
            // 判断新改变的值是否合适
            int length = portalIdentifying.length;
            // An empty array, or one longer than the current array, is ignored as a whole, yet the
            // copy is still stored, so an unset array becomes eight empty strings.
            if (0 < length && length <= tmp.length) { // 新值得长度是正常得
                // 开始依次判断
                for (int i = 0; i < length; i++) {
                    if (!("".equals(portalIdentifying[i]))){
                        tmp[i] = portalIdentifying[i];
                    }
                }
            }

        }

        this.portalIdentifying = tmp;
    }

    /**
     * Entries with a null or empty value are skipped, so they never erase an existing value; any
     * other value adds its key or replaces the old value. A null map changes nothing.
     */
    public void replaceProtalParams(Map<String, String> protalsParams) {
        if (protalsParams != null) {
            Iterator<Map.Entry<String, String>> paramsIterator = protalsParams
                    .entrySet().iterator();
            while (paramsIterator.hasNext()) {
                Map.Entry<String, String> entry = paramsIterator.next();
                String newKey = entry.getKey();
                String newVaule = entry.getValue();
                if (newVaule != null && !("".equals(newVaule))) {
                    if (mPortalParams.containsKey(newKey)) {
                        // 如果以前有这个字段，开始更新
                        mPortalParams.remove(newKey);
                    }
                    mPortalParams.put(newKey, newVaule);
                }
            }
        }
    }

}
