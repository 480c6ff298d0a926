/*
 * Stand-in for the host's internationalisation service: the date format of a user. The stand-in
 * keeps no personal format settings, so every user gets the host's default short date pattern of
 * the current locale.
 */
package kd.bos.inte.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class InteServiceImpl {

    public String getDateFormat(long userId) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "yyyy-MM-dd";
    }
}
