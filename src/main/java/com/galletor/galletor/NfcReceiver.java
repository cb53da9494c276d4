/*
 * Handles a tag-discovered broadcast by turning the tag's UID hex string into several encodings
 * and handing them to whichever features the Presentation settings enable. The UID's byte pairs
 * are reversed and decoded to bytes. Those bytes are then rendered as space-separated hex in both
 * byte orders, as decimals read in both byte orders, as hex with one leading zero dropped, and as
 * the decimal of three bytes. Check-in gets one decimal. The meeting room path sends either a
 * pipe-joined list or the reversed hex alone, and reception gets four pipe-joined fields. Every
 * lookup is started with executeOnExecutor on AsyncTask.THREAD_POOL_EXECUTOR.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.MeetingRoomSolution;

import java.lang.ref.WeakReference;

public class NfcReceiver extends BroadcastReceiver {

    /**
     * Weak so the receiver does not keep the activity alive; it stays null when the constructor is
     * passed null.
     */
    private WeakReference<MainActivity> mainActivityWeakReference;
    public static final String ACTION_TAG_DISCOVERED = "action.TAG_DISCOVERED";
    private static final String TYPE_14443A = "14443A";
    private static final String TYPE_14443B = "14443B";
    private static final String TYPE_15693 = "15963";

    public NfcReceiver(MainActivity pMainActivity) {
        if (pMainActivity != null) {
            mainActivityWeakReference = new WeakReference<>(pMainActivity);
        }
    }

    @Override
    public void onReceive (Context ctx, Intent intent) {
        if (intent.getAction().equals(ACTION_TAG_DISCOVERED)) {
            Log.i("TEOSLOGGING", "NFCReceiver uid = " + intent.getStringExtra("UID"));
            // Reverses the order of the two-digit pairs, e.g. UID "0A1B2C" becomes "2C1B0A", so
            // the bytes below hold the UID last byte first.
            String uidHex = ReversedHexToHex(intent.getStringExtra("UID"));

            if (!uidHex.isEmpty()) {
                String reversedHex = null;

                byte[] nfcBytes = decodeHexString(uidHex);

                // With the example bytes 2C 1B 0A, reversedHex is "2c 1b 0a" and hex is "0a 1b
                // 2c", the original UID order in lowercase.
                reversedHex = toReversedHex(nfcBytes);

                String hex = toHex(nfcBytes);
                String tlcHex = "";
                try {
                    // last three bytes of the reversed hex, without separators
                    String trimmedHex = reversedHex.replace(" ", "");
                    tlcHex = trimmedHex.substring(trimmedHex.length() - 6);
                } catch (Exception e) {
                }
                // Example: UID "01020304" leaves "030201" as tlcHex, so tlc is 0x030201 = 197121.
                long tlc = HexToDec(tlcHex.replace(" ", ""));
                String shortReversedHex = "";
                String shortHex = "";
                // Strips only a single leading zero digit. shortReversedHex and shortHex stay
                // empty when the first digit is not zero.
                if (reversedHex.startsWith("0")) {
                    shortReversedHex = reversedHex.substring(1);
                }
                if (hex.startsWith("0")) {
                    shortHex = hex.substring(1);
                }

                // decNmb equals the original UID read as one big-endian number, so "0A1B2C" gives
                // 662316; reversedDecNmb reads the bytes the other way and gives 2890506.
                long decNmb = toDec(nfcBytes);
                long reversedDecNmb = toReversedDec(nfcBytes);

                // Only check-in excludes the others: when it is off, meeting room and reception
                // handling can both run for the same tag.
                if (Presentation.get().IsCheckin) {
                    Log.i("TEOSNFC", "Checking class checkin NFC ID: " + decNmb);
                    // The ID check runs in the background and shows its page itself.
                    new CheckIn.CheckNfcId(MainActivity.GetCtx(), String.valueOf(decNmb), (Activity) MainActivity.GetCtx()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (Presentation.get().IsMeetingRoom && !String.valueOf(MeetingRoomSolution.get().MeetingRoomDatasourceId1).isEmpty()) {
                        Log.i("TEOSNFC", "Unlocking room booking UI with nfc ID: " + reversedHex);
                        new ElementCreator(MainActivity.GetCtx(), MainActivity.activityRef.get());

                        String nfcData;
                        // With an optional URL set, only reversedHex is sent, and the user
                        // lookup runs, once the employee ID is in, only for a non-empty one.
                        if (!NFCHandler.OptionalNfcUrl.isEmpty()) {
                            new NFCHandler.CheckOptionalNfcUrlCredentials(reversedHex) {
                                @Override
                                protected void onPostExecute(String employeeId) {
                                    Log.i("TEOSNFC", "EmployeeID = " + employeeId);
                                    if (!employeeId.isEmpty()) {
                                        new Meetings.GetNfcUser(employeeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {

                            // reversedHex and hex are never empty here, so the data always has
                            // seven fields in fixed order, even when shortReversedHex or
                            // shortHex is empty.
                            nfcData = String.valueOf(reversedHex) + "|" + String.valueOf(hex) + "|" + String.valueOf(decNmb) + "|" + String.valueOf(reversedDecNmb) + (!reversedHex.isEmpty() ? "|" + shortReversedHex : "") + (!hex.isEmpty() ? "|" + shortHex : "") + "|" + tlc;

                            // For UID "0A1B2C" this sends "2c 1b 0a|0a 1b 2c|662316|2890506||a 1b
                            // 2c|2890506", with the fifth field empty because "2c 1b 0a" has no
                            // leading zero.
                            new Meetings.GetNfcUser(nfcData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Runs right after the lookups are queued, without waiting for their
                        // results.
                        Intent i = new Intent(MainActivity.GetCtx(), MainActivity.class);
                        i.setFlags(android.R.id.background);
                        MainActivity.GetCtx().startActivity(i);
                    }
                    if (Presentation.get().IsReception) {
                        Log.i("TEOSLOGGING", "NFC scanned, checking in employee from reception");
                        // Four fields only, without the short forms or tlc, e.g. "2c 1b 0a|0a 1b
                        // 2c|662316|2890506".
                        String nfcData = reversedHex + "|" + hex + "|" + decNmb + "|" + reversedDecNmb;

                        try {
                            new Reception.CheckinEmployee(nfcData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each two-digit pair into one byte in the same order, e.g. "2C1B0A" into {0x2C, 0x1B,
     * 0x0A}; odd length or a non-hex digit throws IllegalArgumentException, and an empty string
     * gives an empty array.
     */
    public byte[] decodeHexString(String hexString)
    {
        if (hexString.length() % 2 == 1)
        {
            throw new IllegalArgumentException(
                    "Invalid hexadecimal String supplied.");
        }
        byte[] bytes = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2)
        {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

    public byte hexToByte(String hexString)
    {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));

        // Only the first two characters are read; e.g. "2c" gives (2 << 4) + 12 = 44, and pairs
        // above 7f wrap to negative bytes through the cast, so "ff" gives -1.
        return (byte) ((firstDigit << 4) + secondDigit);
    }
    private int toDigit(char hexChar)
    {
        // Character.digit accepts upper- and lower-case hex and returns -1 for anything else.
        int digit = Character.digit(hexChar, 16);

        if (digit == -1)
        {
            throw new IllegalArgumentException(
                    "Invalid Hexadecimal Character: " + hexChar);
        }
        return digit;
    }
    /**
     * Reverses in place by swapping from both ends and returns the same array; null comes back
     * unchanged and an odd middle element stays put.
     */
    public static byte[] reverseByteArray(byte[] param)
    {
        if (param == null)
        {
            return param;
        }
        byte tmp;
        int start = 0;
        int end = param.length - 1;

        while (end > start)
        {
            tmp = param[end];
            param[end] = param[start];
            param[start] = tmp;
            start++;
            end--;
        }

        return param;
    }

    private String ReversedHexToHex(String param)
    {
        String hex = "";

        // Prepends each pair, so "0A1B2C" becomes "2C1B0A"; a trailing odd character is dropped
        // and an empty string stays empty.
        for(int i = 0; i <= param.length()-2; i = i + 2) {
            hex = param.substring(i, i + 2) + hex;
        }

        return hex;
    }
    /**
     * Writes the bytes last to first as zero-padded lowercase two-digit hex separated by spaces,
     * so {0x2C, 0x1B, 0x0A} gives "0a 1b 2c".
     */
    private String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();

        for(int i = bytes.length - 1; i >= 0; i--) {
            int b = bytes[i] & 0xFF;
            if (b < 0x10)
                builder.append('0');
            builder.append(Integer.toHexString(b));
            if (i > 0) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    public static long HexToDec(String hex) {
        // Long.parseLong with radix 16 throws NumberFormatException on spaces or other non-hex
        // text, which is why callers strip spaces first.
        return Long.parseLong(hex, 16);
    }

    /**
     * Helper - display reversed hex nr
     *
     * @param bytes The bytes containing the data.
     * @return Hex with hexadecimal representation.
     */
    private String toReversedHex(byte[] bytes)
    {
        // Keeps array order, so {0x2C, 0x1B, 0x0A} gives "2c 1b 0a"; a space goes before every
        // byte but the first.
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            int b = bytes[i] & 0xFF;
            if (b < 0x10)
                builder.append('0');
            builder.append(Integer.toHexString(b));
        }
        return builder.toString();
    }

    /**
     * bytes[0] is weighted 1, bytes[1] 256 and so on, so {0x2C, 0x1B, 0x0A} gives 44 + 27*256 +
     * 10*65536 = 662316; the & 0xff keeps bytes above 7f positive.
     */
    private long toDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    /**
     * Same sum with the last byte weighted lowest, so {0x2C, 0x1B, 0x0A} gives 10 + 27*256 +
     * 44*65536 = 2890506.
     */
    private long toReversedDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = bytes.length - 1; i >= 0; --i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }
}
