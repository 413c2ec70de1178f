/*
 * Adds or recomputes the trailing check digit of a device id with a Luhn-style sum. A 14- or
 * 15-character id comes back with a 15th digit computed from its first 14 characters.
 */
package com.fenvezo.sdk.util;

public class ImeiUtils {


    private static class LuhnChecker {


        /*
         * Luhn算法计算校验位
         */
        public static int computeCheckDigit(String s) {
            // Reads characters in pairs: the first counts as is, and the second is doubled, then
            // reduced by 9 when the result reaches 10. The digit returned brings the total to a
            // multiple of ten. Input must have an even length, and characters are parsed as hex.
            // For "12", 1 + 4 = 5 gives 5; for "59", 5 + (18 - 9) = 14 gives 6.
            int total = 0;
            char[] sCharArray = s.toCharArray();
            for (int i = 0; i <sCharArray.length ; i++) {
                char sChar = sCharArray[i];
                int number = Integer.parseInt(String.valueOf(sChar),16);
                i++;
                sChar = sCharArray[i];
                int doubled = Integer.parseInt(String.valueOf(sChar),16)*2;
                total+= number + (doubled<10 ? doubled: doubled-9);
            }
            int tens = total % 10;
            return (tens==0) ? 0 : (10 - tens);
        }


    }
    /**
     * 为IMEI补上或重算第15位校验位
     */
    public static String appendImeiCheckDigit(String oldimei){
        String currentImei = null;
        // oldimei must not be null; lengths other than 14 or 15 pass through unchanged.
        if (oldimei.length() == 15 ){
                String substringOldImei = oldimei.substring(0,14);
                int checkDigit = LuhnChecker.computeCheckDigit(substringOldImei);
                currentImei = substringOldImei + String.valueOf(checkDigit);
        }else if (oldimei.length() == 14){
            int checkDigit = LuhnChecker.computeCheckDigit(oldimei);
            currentImei = oldimei + String.valueOf(checkDigit);
        }else {
            currentImei = oldimei;
        }

        AdLog.debug("oldimei== "+oldimei +"  currentImei== " + currentImei);

       return currentImei;
    }

}
