/*
 * Decodes the card's value blocks (service 0x2000, blocks 0 to 2) and history blocks (service
 * 0x3000, blocks 0 to 2) from an already opened Felica into static fields that callers read after
 * load returns; nothing here opens or closes the service. number and bcd turn raw bytes into a
 * big-endian int or a digit string, and CardInfo and Device use them for their own blocks too.
 */
package framework.core;

import com.felicanetworks.mfc.Felica;

import java.io.IOException;

/** What the card's value and history blocks hold (layout at the top of the Felica stand-in). */
public class CardData {

    public static int balance;
    public static int pointBalance;
    public static int pointBalanceFirst;
    public static int pointBalanceSecond;
    public static String pointType;
    public static String pointDate;
    public static String memberStatus;
    public static String waonNumber;
    /** Ring position of the newest entry plus one, as a binary string. */
    public static String latestHistoryIndex;

    public static int history1Year, history1Month, history1Day, history1Hour, history1Minute;
    public static int history1Type, history1FirstValue, history1SecondValue;
    public static String history1Code;
    public static int history2Year, history2Month, history2Day, history2Hour, history2Minute;
    public static int history2Type, history2FirstValue, history2SecondValue;
    public static String history2Code;
    public static int history3Year, history3Month, history3Day, history3Hour, history3Minute;
    public static int history3Type, history3FirstValue, history3SecondValue;
    public static String history3Code;

    private static int status;
    private static boolean points;

    public static void load(Felica felica) throws IOException {
        // All three value blocks are read before any field changes, so a read that fails here
        // leaves every field as the previous load set it; a failure among the history reads below
        // leaves the value fields new and the later history fields old.
        byte[] value = felica.read(0x2000, 0);
        byte[] parts = felica.read(0x2000, 1);
        byte[] dates = felica.read(0x2000, 2);
        balance = number(value, 0, 4);
        pointBalance = number(value, 4, 4);
        status = number(value, 8, 2);
        memberStatus = bcd(value, 10, 1);
        pointType = bcd(value, 11, 1);
        // Masking with 0xff keeps a byte such as 0x85 from sign-extending, giving 10000101 instead
        // of a 32-digit string.
        latestHistoryIndex = Integer.toBinaryString(value[12] & 0xff);
        points = value[13] == 1;
        waonNumber = bcd(parts, 0, 8);
        pointBalanceFirst = number(parts, 8, 4);
        pointBalanceSecond = number(parts, 12, 4);
        pointDate = bcd(dates, 0, 4);

        byte[] h = felica.read(0x3000, 0);
        // These bytes are not masked, so a history byte above 0x7f comes out negative.
        history1Year = h[0]; history1Month = h[1]; history1Day = h[2]; history1Hour = h[3]; history1Minute = h[4];
        history1Type = h[5]; history1Code = Integer.toBinaryString(h[6] & 0xff);
        history1FirstValue = number(h, 7, 4); history1SecondValue = number(h, 11, 4);
        h = felica.read(0x3000, 1);
        history2Year = h[0]; history2Month = h[1]; history2Day = h[2]; history2Hour = h[3]; history2Minute = h[4];
        history2Type = h[5]; history2Code = Integer.toBinaryString(h[6] & 0xff);
        history2FirstValue = number(h, 7, 4); history2SecondValue = number(h, 11, 4);
        h = felica.read(0x3000, 2);
        history3Year = h[0]; history3Month = h[1]; history3Day = h[2]; history3Hour = h[3]; history3Minute = h[4];
        history3Type = h[5]; history3Code = Integer.toBinaryString(h[6] & 0xff);
        history3FirstValue = number(h, 7, 4); history3SecondValue = number(h, 11, 4);
    }

    /** The card's status: 8001 when it is stopped. */
    public static int getStatus() {
        return status;
    }

    public static boolean hasPoints() {
        return points;
    }

    /** A big-endian number of len bytes. */
    public static int number(byte[] data, int offset, int len) {
        int n = 0;
        for (int i = offset; i < offset + len; i++) {
            // Each step shifts the sum up a byte and adds the next unsigned byte: 00 00 01 2C
            // gives 300, and with len 4 a first byte of 0x80 or more gives a negative int.
            n = n << 8 | data[i] & 0xff;
        }
        return n;
    }

    /** The digits of len BCD bytes. */
    public static String bcd(byte[] data, int offset, int len) {
        StringBuilder digits = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            // Each byte becomes two lowercase hex digits, so 0x12 0x34 gives 1234 and a nibble
            // above 9 shows as a letter.
            digits.append(String.format("%02x", data[i] & 0xff));
        }
        return digits.toString();
    }
}
