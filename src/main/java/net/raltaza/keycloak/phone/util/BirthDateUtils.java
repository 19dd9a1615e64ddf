package net.raltaza.keycloak.phone.util;

import java.time.LocalDate;
import java.time.Period;

public class BirthDateUtils {
    public static int MINIMUM_AGE_LIMIT = 14;

    public static int calculateAgeByYYMMDD(String yymmdd) {
        int result;
        // Try the 2000s first; a birth date in the future means the 1900s
        if ((result = calculateAgeByYYYYMMDD("20" + yymmdd)) >= 0) {
            return result;
        }
        return calculateAgeByYYYYMMDD("19" + yymmdd);
    }

    public static int calculateAgeByYYYYMMDD(String yyyymmdd) {
        int yyyy = Integer.parseInt(yyyymmdd.substring(0, 4));
        int mm = Integer.parseInt(yyyymmdd.substring(4, 6));
        int dd = Integer.parseInt(yyyymmdd.substring(6, 8));

        LocalDate currentDate = LocalDate.now();
        LocalDate birthDate = LocalDate.of(yyyy, mm, dd);

        // a birth date in the future gives a negative age, even when it is less than a year ahead
        return birthDate.isAfter(currentDate) ? -1 : Period.between(birthDate, currentDate).getYears();
    }

    public static boolean underMinAgeLimit(String yymmdd) {
        return calculateAgeByYYMMDD(yymmdd) < MINIMUM_AGE_LIMIT;
    }

    public static void main(String[] args) {
        System.out.println(calculateAgeByYYMMDD(""));
        System.out.println(underMinAgeLimit(""));
    }
}
