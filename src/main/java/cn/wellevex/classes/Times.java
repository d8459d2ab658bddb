/*
 * Builds a new formatter on each call: 24-hour, in the device's default time zone.
 */
package cn.wellevex.classes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Times {
    /**
     * @return the current local time as "HH:mm:ss"
     */
    public static String getshortTimes() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
